/*
 * Drives an AR room-scanning screen in which an ARCore session feeds a GLSurfaceView renderer. On
 * each frame the renderer draws the camera image, hit-tests the screen centre for a floor aim
 * point, turns a pending tap into an anchor and projects the anchors back to pixels for the
 * overlay. The GL thread and the UI thread share state through volatile flags and copy-on-write
 * anchor lists, and anchors are handed to the UI thread with runOnUiThread. Closing the contour
 * snaps it to a plan polygon that is stored as a room in ScanSession. Openings attach to a wall of
 * the last stored room, and finishing opens ResultActivity.
 */
package ru.lorrevex.scanner

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.DepthPoint
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Session
import com.google.ar.core.Trackable
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableException
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max
import kotlin.math.roundToInt
import ru.lorrevex.scanner.ar.BackgroundRenderer
import ru.lorrevex.scanner.databinding.ActivityScanBinding
import ru.lorrevex.scanner.geom.Plan
import ru.lorrevex.scanner.geom.Pt
import ru.lorrevex.scanner.model.OpeningDraft
import ru.lorrevex.scanner.model.RoomDraft
import ru.lorrevex.scanner.model.RoomType
import ru.lorrevex.scanner.model.ScanSession

/**
 * Экран сканирования площади: камера + AR-сессия, обводка углов по полу, замыкание контура,
 * добавление проёмов и комнат, переход к ResultActivity.
 *
 * Конвейер кадра: Session.update() → позиция камеры + пересечение луча из центра экрана
 * с полом → якорь по нажатию → проекция поз якорей обратно на экран → оверлей.
 */
class ScanActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or renderer callback can run.
     */
    private lateinit var b: ActivityScanBinding
    /**
     * Stays null until onResume builds it and is reset to null when resume fails, so the next
     * onResume rebuilds it; the renderer skips frames while it is null.
     */
    private var session: Session? = null
    private val bgRenderer = BackgroundRenderer()

    // Якоря вершин контура и двух точек текущего проёма (текущая комната).
    // Changed on the UI thread and read each frame on the GL thread, which iterates a snapshot.
    private val corners = CopyOnWriteArrayList<Anchor>()
    private val openingPts = CopyOnWriteArrayList<Anchor>()

    /**
     * aiming and aimSource are written by the GL thread on every tracking frame and read by the UI
     * thread in showState.
     */
    @Volatile private var aiming = false
    @Volatile private var aimSource = AimSource.NONE
    @Volatile private var closed = false
    @Volatile private var mode = Mode.CORNERS
    /**
     * Set by the add button and consumed on the GL thread only on a frame that has a hit result,
     * so a tap made without aim waits until an aim point appears.
     */
    @Volatile private var pendingAdd = false
    @Volatile private var planesFound = 0

    /**
     * Written in onSurfaceChanged on the GL thread; viewportChanged tells the next frame to pass
     * the new size to the session.
     */
    private var viewportWidth = 0
    private var viewportHeight = 0
    private var viewportChanged = false
    private var depthSupported = false
    @Volatile private var failureReason: TrackingFailureReason = TrackingFailureReason.NONE
    private var torchOn = false

    /**
     * The declaration order matters: the hit-test loop prefers the lower ordinal, so FLOOR beats
     * FLOOR_EXTENDED, which beats DEPTH. ESTIMATE is only the instant-placement fallback, and NONE
     * marks "no candidate yet".
     */
    private enum class AimSource { NONE, FLOOR, FLOOR_EXTENDED, DEPTH, ESTIMATE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityScanBinding.inflate(layoutInflater)
        setContentView(b.root)

        ScanSession.clear()   // новый сеанс — сбрасываем прошлые комнаты

        b.surface.preserveEGLContextOnPause = true   // не терять GL-контекст при паузе
        b.surface.setEGLContextClientVersion(2)
        // RGBA with 8 bits per channel, a 16-bit depth buffer and no stencil.
        b.surface.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        b.surface.setRenderer(renderer)
        b.surface.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY

        // The tap does not place a point itself, because only the GL thread holds the current
        // frame and hit result; it just raises the flag.
        b.btnAddCorner.setOnClickListener { pendingAdd = true }
        b.btnUndo.setOnClickListener { undo() }
        b.btnClose.setOnClickListener { closeContour() }
        b.btnOpening.setOnClickListener { startOpening() }
        b.btnNextRoom.setOnClickListener { nextRoom() }
        b.btnFinish.setOnClickListener { finishScan() }
        b.btnTorch.setOnClickListener { toggleTorch() }

        applySystemBarInsets()
    }

    /**
     * The base paddings are read once, before the listener is set, so repeated inset dispatches
     * add to the original values instead of growing. The insets are returned unconsumed.
     */
    private fun applySystemBarInsets() {
        val topBase = b.hint.paddingTop
        val bottomBase = b.bottomPanel.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { _, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            b.hint.updatePadding(top = topBase + sb.top)
            b.bottomPanel.updatePadding(bottom = bottomBase + sb.bottom)
            insets
        }
    }

    override fun onResume() {
        super.onResume()
        if (session == null) {
            try {
                val s = Session(this)
                val config = Config(s)
                config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL
                // BLOCKING makes s.update() wait for a new camera frame, so the draw loop runs at
                // the camera rate.
                config.updateMode = Config.UpdateMode.BLOCKING
                config.focusMode = Config.FocusMode.AUTO
                config.lightEstimationMode = Config.LightEstimationMode.DISABLED
                // Enables the hitTestInstantPlacement fallback that onDrawFrame uses when nothing
                // solid is hit.
                config.instantPlacementMode = Config.InstantPlacementMode.LOCAL_Y_UP
                if (s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                    config.depthMode = Config.DepthMode.AUTOMATIC
                    depthSupported = true
                }
                s.configure(config)
                session = s
            } catch (e: UnavailableException) {
                toastAndFinish(getString(R.string.scan_err_no_ar))
                return
            }
        }
        try {
            session?.resume()
        } catch (e: CameraNotAvailableException) {
            session = null
            toastAndFinish(getString(R.string.scan_err_camera))
            return
        }
        // The surface resumes only after the session has resumed, so the first onDrawFrame finds a
        // running session.
        b.surface.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (session != null) {
            // The GL surface is paused before the session, so rendering stops before the session
            // is paused.
            b.surface.onPause()
            session?.pause()
        }
    }

    override fun onDestroy() {
        (corners + openingPts).forEach { it.detach() }
        corners.clear()
        openingPts.clear()
        session?.close()
        session = null
        super.onDestroy()
    }

    // ---------- GL-рендерер сеанса ----------

    private val renderer = object : GLSurfaceView.Renderer {
        // Runs on the GL thread; the camera texture has to be created here because it needs the GL
        // context.
        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            bgRenderer.createOnGlThread()
            surfaceCreated = true
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            viewportWidth = width
            viewportHeight = height
            viewportChanged = true
        }

        // Per-frame pipeline: push display geometry if it changed, update the session, draw the
        // background, then aim, place and project, and leave on the first failed step.
        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            val s = session ?: return
            if (!surfaceCreated) return
            if (viewportChanged) {
                val rotation = b.surface.display?.rotation ?: 0
                s.setDisplayGeometry(rotation, viewportWidth, viewportHeight)
                viewportChanged = false
            }
            // The session is told which texture receives the camera image before update() fills
            // it.
            s.setCameraTextureName(bgRenderer.textureId)

            val frame = try {
                s.update()
            } catch (e: CameraNotAvailableException) {
                // The frame is skipped and the loop tries again on the next frame.
                return
            }
            bgRenderer.draw(frame)

            val camera = frame.camera
            // Without tracking, no hit test is made and no anchor is placed; the UI only shows the
            // failure reason.
            if (camera.trackingState != TrackingState.TRACKING) {
                failureReason = camera.trackingFailureReason
                logDiag("НЕТ ТРЕКИНГА: state=${camera.trackingState} reason=$failureReason")
                runOnUiThread { showState(tracking = false) }
                return
            }
            failureReason = TrackingFailureReason.NONE

            // Куда «смотрит» камера: центр экрана.
            val cx = viewportWidth / 2f
            val cy = viewportHeight / 2f
            // Диагностика: сколько плоскостей ARCore уже отслеживает.
            planesFound = s.getAllTrackables(Plane::class.java).count {
                it.trackingState == TrackingState.TRACKING
            }
            var hr: HitResult? = null
            var bestSource = AimSource.NONE
            // Keeps the most reliable hit. Example: hits [DepthPoint, Plane hit outside its
            // polygon] first pick DEPTH (ordinal 3), then FLOOR_EXTENDED (2) replaces it because 2
            // < 3. Because the test is strict, a tie keeps the earlier hit.
            for (ht in frame.hitTest(cx, cy)) {
                val t: Trackable = ht.trackable
                val src = when {
                    t is Plane && t.type == Plane.Type.HORIZONTAL_UPWARD_FACING ->
                        if (t.isPoseInPolygon(ht.hitPose)) AimSource.FLOOR else AimSource.FLOOR_EXTENDED
                    t is DepthPoint -> AimSource.DEPTH
                    t is Point -> AimSource.DEPTH   // фиче-точка считается как точка глубины
                    else -> AimSource.NONE          // не пол — не цепляем
                }
                // Берём самую надёжную: FLOOR > FLOOR_EXTENDED > DEPTH.
                if (src != AimSource.NONE && (bestSource == AimSource.NONE || src.ordinal < bestSource.ordinal)) {
                    hr = ht; bestSource = src
                }
            }
            // Нет надёжного попадания — оценочная точка: instant placement к
            // ожидаемому полу на APPROX_FLOOR_DISTANCE_M.
            if (hr == null) {
                // Gives an estimated point at the assumed floor distance, so a point can still be
                // placed before any plane is found.
                val instant = frame.hitTestInstantPlacement(cx, cy, APPROX_FLOOR_DISTANCE_M)
                if (instant.isNotEmpty()) {
                    hr = instant[0]
                    bestSource = AimSource.ESTIMATE
                }
            }
            aiming = hr != null
            aimSource = bestSource

            diagFrame++
            if (diagFrame % 30 == 0) {   // раз в 30 кадров
                logDiag("кадр=$diagFrame плоскостей=$planesFound источник=$bestSource " +
                    "прицел=${if (aiming) "ЕСТЬ" else "нет"} режим=$mode " +
                    "глубина=${if (depthSupported) "да" else "нет"} углов=${corners.size} комнат=${ScanSession.rooms.size}")
            }

            // Нажатие ждёт, пока появится прицел; якорь создаётся сразу в хит-позе.
            if (pendingAdd && hr != null) {
                pendingAdd = false
                // The anchor is created on the GL thread while the hit result belongs to the
                // current frame; only the finished anchor goes to the UI thread.
                val anchor = hr.createAnchor()
                runOnUiThread { onPointPlaced(anchor) }
            }

            // Проекция поз якорей обратно на экран для оверлея.
            val projMatrix = FloatArray(16)
            val viewMatrix = FloatArray(16)
            // Near and far planes are 0.1 m and 100 m; points outside this range fall outside clip
            // space.
            camera.getProjectionMatrix(projMatrix, 0, 0.1f, 100f)
            camera.getViewMatrix(viewMatrix, 0)
            val vp = FloatArray(16)
            // vp = projection × view, mapping world coordinates straight to clip space for
            // worldToScreen.
            Matrix.multiplyMM(vp, 0, projMatrix, 0, viewMatrix, 0)

            // Точки текущего режима: проём или контур.
            val currentAnchors = if (mode == Mode.OPENING) openingPts else corners
            // Iterates a snapshot of the list; anchors that are not tracking, or that lie behind
            // the camera, are left out of the overlay.
            val screen = currentAnchors.mapNotNull { a ->
                if (a.trackingState != TrackingState.TRACKING) null
                else a.pose.let { p -> worldToScreen(vp, p.tx(), p.ty(), p.tz()) }
            }
            val labels = if (mode == Mode.CORNERS) wallLabels() else emptyList()
            runOnUiThread {
                showState(tracking = true)
                // The closed outline is drawn only in corner mode, so an opening being marked does
                // not show the contour as closed.
                b.overlay.update(screen, labels, aiming, closed && mode == Mode.CORNERS)
            }
        }
    }

    private fun logDiag(msg: String) = Log.d("LorrevexScan", msg)

    private var diagFrame = 0
    private var surfaceCreated = false

    /** Проецирует мировую точку (м) в пиксели экрана. null если за камерой. */
    private fun worldToScreen(vp: FloatArray, x: Float, y: Float, z: Float): FloatArray? {
        val inp = floatArrayOf(x, y, z, 1f)
        val out = FloatArray(4)
        Matrix.multiplyMV(out, 0, vp, 0, inp, 0)
        if (out[3] <= 0f) return null
        val nx = out[0] / out[3]
        val ny = out[1] / out[3]
        val sx = (nx * 0.5f + 0.5f) * viewportWidth
        val sy = (1f - (ny * 0.5f + 0.5f)) * viewportHeight
        return floatArrayOf(sx, sy)
    }

    // ---------- Логика сеанса ----------

    private fun onPointPlaced(anchor: Anchor) {
        // Runs on the UI thread; the second opening point opens the type dialog at once.
        if (mode == Mode.OPENING) {
            openingPts.add(anchor)
            if (openingPts.size == 2) askOpeningType()
        } else {
            corners.add(anchor)
        }
        updateButtons()
    }

    /** Отменяет последнюю поставленную точку (или последний угол контура). */
    private fun undo() {
        val list = if (mode == Mode.OPENING) openingPts else corners
        if (list.isEmpty()) return
        // Removes the last point and detaches its anchor. In corner mode any undo reopens the
        // contour, but a room already added to ScanSession stays there.
        list.removeAt(list.lastIndex).detach()
        if (mode == Mode.CORNERS) closed = false
        updateButtons()
    }

    private fun closeContour() {
        // At least three corners are needed for an area. Area comes from the snapped polygon,
        // converted from mm² to m² (12,000,000 → 12.0). The angle deviation is measured on the raw
        // taps, before snapping.
        if (corners.size < 3) return
        closed = true
        // Тапы неточны — выравниваем контур к прямым углам и шагу сетки.
        val poly = Plan.snapToBuildStep(Plan.manhattanSnap(planPolygon()))
        val areaM2 = Plan.area(poly) / 1e6  // мм² → м²
        val dev = Plan.maxAngleDeviation(planPolygon())  // насколько пользователь провёл «криво», °
        // The dialog cannot be cancelled, so the contour closes only once a room type has been
        // picked and the room stored.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.scan_room_type_title, "%.1f".format(areaM2)))
            .setItems(RoomType.titles) { _, which ->
                val type = RoomType.values()[which]
                ScanSession.rooms.add(RoomDraft(type.title, type.kind, poly))
                Toast.makeText(
                    this, getString(R.string.scan_closed_summary, corners.size, "%.1f".format(areaM2), dev.roundToInt()),
                    Toast.LENGTH_LONG
                ).show()
                updateButtons()
            }
            .setCancelable(false)
            .show()
    }

    private fun startOpening() {
        // Openings attach to the last stored room, so at least one room must exist.
        if (ScanSession.rooms.isEmpty()) return
        mode = Mode.OPENING
        openingPts.forEach { it.detach() }
        openingPts.clear()
        updateButtons()
    }

    private fun askOpeningType() {
        val room = ScanSession.rooms.lastOrNull() ?: return
        // Height is dropped: each anchor is projected onto the floor plan through its x and z
        // world coordinates.
        val p1 = Plan.fromMeters(openingPts[0].pose.tx(), openingPts[0].pose.tz())
        val p2 = Plan.fromMeters(openingPts[1].pose.tx(), openingPts[1].pose.tz())
        val (wall, cx, width) = Plan.attachToWall(room.polygon, p1, p2)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.scan_opening_title, (width / 10).roundToInt()))
            .setItems(arrayOf(getString(R.string.opening_door), getString(R.string.opening_window))) { _, which ->
                val type = if (which == 0) "door" else "window"
                room.openings.add(OpeningDraft(type, wall, cx, width))
                openingPts.forEach { it.detach() }
                openingPts.clear()
                // Once the opening is saved, the screen returns to corner mode with the opening
                // points detached and cleared.
                mode = Mode.CORNERS
                Toast.makeText(this, R.string.scan_opening_added, Toast.LENGTH_SHORT).show()
                updateButtons()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Starts a new contour; rooms already stored in ScanSession stay.
     */
    private fun nextRoom() {
        corners.forEach { it.detach() }
        corners.clear()
        closed = false
        mode = Mode.CORNERS
        updateButtons()
        Toast.makeText(this, R.string.scan_next_room_started, Toast.LENGTH_SHORT).show()
    }

    private fun finishScan() {
        if (ScanSession.rooms.isEmpty()) return
        startActivity(Intent(this, ResultActivity::class.java))
    }

    private fun toggleTorch() {
        // Reconfigures the running session with a new flash mode; torchOn and the button label
        // change only if configure succeeds.
        val s = session ?: return
        val newState = !torchOn
        try {
            val config = s.config
            config.flashMode = if (newState) Config.FlashMode.TORCH else Config.FlashMode.OFF
            s.configure(config)
            torchOn = newState
            b.btnTorch.setText(if (torchOn) R.string.scan_btn_torch_off else R.string.scan_btn_torch_on)
        } catch (e: Exception) {
            logDiag("Фонарик недоступен: $e")
            Toast.makeText(this, R.string.scan_torch_unsupported, Toast.LENGTH_SHORT).show()
        }
    }

    private fun planPolygon(): List<Pt> =
        corners.map { Plan.fromMeters(it.pose.tx(), it.pose.tz()) }

    private fun wallLabels(): List<String> {
        if (corners.size < 2) return emptyList()
        val lengths = Plan.wallLengths(planPolygon())
        // An open contour drops the last entry of wallLengths, and a closed one shows all entries.
        // Each length is divided by 10 and rounded: 2347 → 235 см.
        val count = if (closed) lengths.size else max(0, lengths.size - 1)
        return (0 until count).map { "${(lengths[it] / 10).roundToInt()} см" }
    }

    // ---------- UI-состояние ----------

    private fun showState(tracking: Boolean) {
        // The first matching case wins: tracking failure, then opening mode, then no aim, then
        // closed, then the first-corner hint.
        b.hint.text = when {
            !tracking -> when (failureReason) {
                TrackingFailureReason.INSUFFICIENT_LIGHT -> getString(R.string.fail_light)
                TrackingFailureReason.EXCESSIVE_MOTION -> getString(R.string.fail_motion)
                TrackingFailureReason.INSUFFICIENT_FEATURES -> getString(R.string.fail_features)
                TrackingFailureReason.CAMERA_UNAVAILABLE -> getString(R.string.fail_camera)
                else -> getString(R.string.scan_hint_tracking_lost)
            }
            mode == Mode.OPENING ->
                if (openingPts.isEmpty()) getString(R.string.scan_hint_opening_first)
                else getString(R.string.scan_hint_opening_second)
            !aiming -> getString(R.string.scan_hint_looking)
            closed -> getString(R.string.scan_hint_closed)
            corners.isEmpty() -> getString(R.string.scan_hint_first_corner)
            else -> getString(R.string.scan_hint_next_corner)
        }
        // Точку можно ставить только при трекинге и наличии прицела.
        b.btnAddCorner.isEnabled = tracking && aiming && (mode == Mode.OPENING || !closed)
        b.btnAddCorner.setText(if (mode == Mode.OPENING) R.string.scan_btn_opening_point else R.string.scan_btn_corner)

        // Источник прицела выводится в строке статистики.
        val source = when (aimSource) {
            AimSource.FLOOR -> getString(R.string.aim_floor)
            AimSource.FLOOR_EXTENDED -> getString(R.string.aim_floor_ext)
            AimSource.DEPTH -> getString(R.string.aim_depth)
            AimSource.ESTIMATE -> getString(R.string.aim_estimate)
            AimSource.NONE -> getString(R.string.aim_none)
        }
        b.stats.text = getString(R.string.scan_stats2, ScanSession.rooms.size, corners.size, planesFound, source)
    }

    private fun updateButtons() {
        val inOpening = mode == Mode.OPENING
        b.btnUndo.isEnabled = if (inOpening) openingPts.isNotEmpty() else corners.isNotEmpty()
        // Closing needs three or more corners, corner mode, and a contour that is not already
        // closed, which matches the guard in closeContour.
        b.btnClose.isEnabled = !inOpening && corners.size >= 3 && !closed
        b.afterCloseRow.visibility = if (!inOpening && closed) View.VISIBLE else View.GONE
        // Finish is hidden in opening mode and while no room exists, matching the guard in
        // finishScan.
        b.btnFinish.visibility = if (ScanSession.rooms.isEmpty() || inOpening) View.GONE else View.VISIBLE
        b.btnFinish.text = getString(R.string.scan_btn_finish_n, ScanSession.rooms.size)
    }

    private fun toastAndFinish(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        finish()
    }

    private enum class Mode { CORNERS, OPENING }

    private companion object {
        /** Ожидаемое расстояние до пола для instant placement, м. */
        const val APPROX_FLOOR_DISTANCE_M = 1.5f
    }
}
