/*
 * Robolectric tests for the scan screen, with the test itself playing the GL thread. start sets
 * device features, builds the activity and calls the renderer's surface callbacks at 1080 × 1920.
 * frame runs one onDrawFrame, then idles the main looper so UI updates posted from it apply.
 * Session.aim sets what the next frames see, either a camera pose and target or a tracking
 * failure. Reflection reads the private renderer field and the overlay's private fields. Saved
 * rooms are checked in ScanSession.
 */
package ru.lorrevex.scanner

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.lorrevex.scanner.geom.Pt
import ru.lorrevex.scanner.model.RoomDraft
import ru.lorrevex.scanner.model.ScanSession
import ru.lorrevex.scanner.ui.OverlayView

/** The scan screen; the test plays the GL thread through `renderer`. */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    /**
     * Floor corners in metres (x, z): a 4 m by 3 m rectangle whose walls label as 400, 300 and 400
     * cm.
     */
    private val room4x3 = listOf(0f to 0f, 4f to 0f, 4f to 3f, 0f to 3f)

    /** Sets the phone up (ARCore installed), starts the screen and sizes its GL surface. */
    private fun start(arCapable: Boolean = true, camera: Boolean = true, flash: Boolean = false): ScanActivity {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            setSystemFeature("android.hardware.camera.ar", arCapable)
            setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera)
            setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash)
            installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
        }
        return Robolectric.buildActivity(ScanActivity::class.java).setup().get()
            .apply { gl.onSurfaceCreated(null, null); gl.onSurfaceChanged(null, 1080, 1920) }
    }

    /**
     * Looked up by the field name "renderer", so renaming that field breaks every test here.
     */
    private val ScanActivity.gl get() = ScanActivity::class.java.getDeclaredField("renderer")
        .apply { isAccessible = true }.get(this) as GLSurfaceView.Renderer

    /** One GL frame, then the UI-thread parts it posted. */
    private fun ScanActivity.frame() { gl.onDrawFrame(null); shadowOf(Looper.getMainLooper()).idle() }

    private fun ScanActivity.v(id: Int): View = findViewById(id)
    private fun ScanActivity.text(id: Int) = (v(id) as TextView).text.toString()
    private fun ScanActivity.shows(id: Int, res: Int) = assertEquals(getString(res), text(id))
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /** Clicks a button as a user can: visible and enabled. */
    private fun ScanActivity.tap(id: Int) = shadowOf(v(id)).checkedPerformClick()

    /**
     * Reads an OverlayView private field by name, such as "points" or "labels".
     */
    private fun ScanActivity.overlay(field: String): Any? = OverlayView::class.java.getDeclaredField(field)
        .apply { isAccessible = true }.get(v(R.id.overlay))

    /**
     * The room and corner counts vary; the fixed 1 and the aim_floor text match what each test
     * expects while aimed at the floor.
     */
    private fun ScanActivity.stats(rooms: Int, corners: Int) =
        getString(R.string.scan_stats2, rooms, corners, 1, getString(R.string.aim_floor))

    /** Aims at floor point (x, 0, z) from 1.5 m away; a tap on "corner" and a frame place it. */
    private fun ScanActivity.pointAt(x: Float, z: Float) {
        // The camera stands 1.4 m above the floor and 1.5 m further along z, looking down at floor
        // point (x, 0, z).
        Session.aim(x, 1.4f, z + 1.5f, x, 0f, z)
        frame(); tap(R.id.btnAddCorner); frame()
    }

    /** Outlines [corners], closes the contour and picks room type [item]; the dialog's title. */
    private fun ScanActivity.room(corners: List<Pair<Float, Float>> = room4x3, item: Int = 0): String {
        corners.forEach { (x, z) -> pointAt(x, z) }
        tap(R.id.btnClose)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        return dialog.title.toString().also { dialog.clickOnItem(item) }
    }

    @Test
    fun newScreenClearsRoomsAndFinishesWithoutArOrCamera() {
        // A room left in the session beforehand must be gone once a new scan screen starts.
        ScanSession.rooms.add(RoomDraft("Кухня", "kitchen", listOf(Pt(0.0, 0.0))))
        assertFalse(start().isFinishing)
        assertTrue(ScanSession.rooms.isEmpty())
        val noAr = start(arCapable = false)
        // toast() returns the latest toast, so each pair is checked right after its own start.
        assertEquals(noAr.getString(R.string.scan_err_no_ar) to true, toast() to noAr.isFinishing)
        val noCamera = start(camera = false)
        assertEquals(noCamera.getString(R.string.scan_err_camera) to true, toast() to noCamera.isFinishing)
    }

    @Test
    fun cornersFollowTheAimWithHintStatsAndOverlay() {
        val a = start()
        a.frame()
        a.shows(R.id.hint, R.string.scan_hint_first_corner)
        assertEquals(a.stats(0, 0), a.text(R.id.stats))
        room4x3.forEach { (x, z) -> a.pointAt(x, z) }
        a.shows(R.id.hint, R.string.scan_hint_next_corner)
        assertEquals(a.stats(0, 4), a.text(R.id.stats))
        val points = a.overlay("points") as List<*>
        assertEquals(4, points.size)
        // the corner just aimed at shows at the screen centre
        assertEquals(listOf(540, 960), (points.last() as FloatArray).map { Math.round(it) })
        // Four corners of an open contour give three labels; the closing edge has none yet.
        assertEquals(listOf("400 см", "300 см", "400 см"), a.overlay("labels"))
        // Under a tracking failure, the hint switches to the light message and the corner button
        // is disabled.
        Session.aim(failure = TrackingFailureReason.INSUFFICIENT_LIGHT)
        a.frame()
        a.shows(R.id.hint, R.string.fail_light)
        assertFalse(a.v(R.id.btnAddCorner).isEnabled)
    }

    @Test
    fun undoRemovesLastCornerAndReopensClosedContour() {
        val a = start()
        a.room()
        // Undo on a closed contour drops a corner and reopens it. The saved room still counts as
        // 1, while the contour shows 3 corners and 2 labels.
        a.tap(R.id.btnUndo)
        a.frame()
        assertEquals(a.stats(1, 3), a.text(R.id.stats))
        assertEquals(listOf("400 см", "300 см"), a.overlay("labels"))
        a.shows(R.id.hint, R.string.scan_hint_next_corner)
        assertEquals(View.GONE, a.v(R.id.afterCloseRow).visibility)
    }

    @Test
    fun closeSnapsCrookedContourAndSavesRoomOfPickedType() {
        val a = start()
        // The side walls lean outward and rotate about their midpoints at x = 4050 and x = -50 mm,
        // and their opposite tilts cancel in the main direction. The snapped contour is therefore
        // 4100 × 3000 mm.
        val title = a.room(listOf(0f to 0f, 4f to 0f, 4.1f to 3f, -0.1f to 3f), item = 1)
        val area = "%.1f".format(12.3)   // 4100 × 3000 mm once snapped
        assertEquals(a.getString(R.string.scan_room_type_title, area), title)
        val rect = listOf(Pt(-50.0, 0.0), Pt(4050.0, 0.0), Pt(4050.0, 3000.0), Pt(-50.0, 3000.0))
        // Dialog item 1 gives the kitchen type; the room is stored with the snapped corners.
        assertEquals(listOf(RoomDraft("Кухня", "kitchen", rect)), ScanSession.rooms)
        assertEquals(a.getString(R.string.scan_closed_summary, 4, area, 2), toast())
    }

    @Test
    fun openingPointsNearAWallBecomeADoorOfTheLastRoom() {
        val a = start()
        a.room()
        a.tap(R.id.btnNextRoom)
        // The second room is shifted 5 m along x. Opening points at x 8.95 and 9.05 m lie 50 mm
        // either side of its wall 1, and z 0.5 and 1.3 m project to 500 and 1300 mm along it. That
        // gives centre 900 mm and width 800 mm, or 80 cm.
        a.room(room4x3.map { (x, z) -> x + 5f to z })   // wall 1 runs from (9000, 0) to (9000, 3000)
        a.tap(R.id.btnOpening)
        a.pointAt(8.95f, 0.5f)
        // Undo after the first opening point removes it, and the hint goes back to asking for the
        // first point.
        a.tap(R.id.btnUndo)
        a.frame()
        a.shows(R.id.hint, R.string.scan_hint_opening_first)
        a.pointAt(8.95f, 0.5f)
        a.pointAt(9.05f, 1.3f)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(a.getString(R.string.scan_opening_title, 80), dialog.title.toString())
        dialog.clickOnItem(0)
        // The opening is attached only to the last room, not to the first one, which has an
        // identical shape.
        assertTrue(ScanSession.rooms.first().openings.isEmpty())
        val o = ScanSession.rooms.last().openings.single()
        assertEquals("door" to 1, o.type to o.wallIndex)
        assertEquals(900.0, o.offsetMm, 10.0)
        assertEquals(800.0, o.widthMm, 10.0)
    }

    @Test
    fun nextRoomClearsContourKeepsRoomsAndFinishOpensResult() {
        val a = start()
        a.room()
        a.tap(R.id.btnNextRoom)
        a.frame()
        assertEquals(a.getString(R.string.scan_next_room_started), toast())
        assertEquals(a.stats(1, 0), a.text(R.id.stats))
        // After one saved room, the finish button shows the count in brackets.
        assertEquals("Готово (1)", a.text(R.id.btnFinish))
        a.tap(R.id.btnFinish)
        assertEquals(ResultActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun torchFlipsLabelWithFlashAndToastsWithout() {
        // With a flash, a tap flips the torch label; without one, a toast appears and the label
        // keeps its "on" text.
        val lit = start(flash = true)
        lit.tap(R.id.btnTorch)
        lit.shows(R.id.btnTorch, R.string.scan_btn_torch_off)
        val dark = start(flash = false)
        dark.tap(R.id.btnTorch)
        assertEquals(dark.getString(R.string.scan_torch_unsupported), toast())
        dark.shows(R.id.btnTorch, R.string.scan_btn_torch_on)
    }
}
