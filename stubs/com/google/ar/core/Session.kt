// Stand-in for ARCore's session and frame types (com.google.ar.core): ARCore is not served by any
// registry here, and no device is rebuilt. It plays a phone over a flat floor (world y up, floor at
// y = 0): Session.aim places its camera; camera and flash come from Android's PackageManager.
package com.google.ar.core

import android.app.ActivityThread
import android.content.Context
import android.content.pm.PackageManager
import android.opengl.Matrix
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnsupportedConfigurationException
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

class Session(private val context: Context) {
    init {
        if (!arCapable(context)) throw UnavailableDeviceNotCompatibleException()
        if (!arCoreInstalled(context)) throw UnavailableArcoreNotInstalledException()
    }

    private var current = Config(this)
    private var width = 1
    private var height = 1
    private var floorSeen = false
    private val floor = Plane()

    /** A copy of the current configuration. */
    val config: Config get() = copyOf(current)

    fun configure(config: Config) {
        if (config.flashMode == Config.FlashMode.TORCH && !has(PackageManager.FEATURE_CAMERA_FLASH))
            throw UnsupportedConfigurationException("no flash on this phone")
        current = copyOf(config)
    }

    fun isDepthModeSupported(mode: Config.DepthMode) = mode == Config.DepthMode.DISABLED

    fun resume() {
        if (!has(PackageManager.FEATURE_CAMERA_ANY)) throw CameraNotAvailableException()
    }

    fun pause() = Unit

    fun close() = Unit

    /** The rotation is ignored: the stand-in's image is already in display orientation. */
    fun setDisplayGeometry(@Suppress("UNUSED_PARAMETER") rotation: Int, widthPx: Int, heightPx: Int) {
        width = maxOf(1, widthPx)
        height = maxOf(1, heightPx)
    }

    /** Nothing is streamed into the texture: the stand-in has no camera image. */
    fun setCameraTextureName(@Suppress("UNUSED_PARAMETER") textureId: Int) = Unit

    fun update(): Frame {
        val a = aimNow()
        if (a.failure == TrackingFailureReason.NONE) floorSeen = true
        val camera = Camera(a.eye, a.at, a.failure, width.toFloat() / height)
        return Frame(camera, width, height, current.instantPlacementMode == Config.InstantPlacementMode.LOCAL_Y_UP, floor)
    }

    /** The floor plane once it has been tracked (for Plane), else nothing. */
    fun <T : Trackable> getAllTrackables(type: Class<T>): Collection<T> =
        (if (floorSeen) listOf(floor) else emptyList()).filterIsInstance(type)

    private fun has(feature: String) = context.packageManager.hasSystemFeature(feature)

    private fun copyOf(c: Config) = Config(this).also {
        it.planeFindingMode = c.planeFindingMode
        it.updateMode = c.updateMode
        it.focusMode = c.focusMode
        it.lightEstimationMode = c.lightEstimationMode
        it.instantPlacementMode = c.instantPlacementMode
        it.depthMode = c.depthMode
        it.flashMode = c.flashMode
    }

    companion object {
        /**
         * The stand-in's one control: camera at (eyeX, eyeY, eyeZ) looking at (atX, atY, atZ), in
         * metres; [failure] NONE means tracking, anything else why not. It holds for the running
         * application only (a new one, e.g. the next Robolectric test, starts from the defaults).
         */
        @JvmStatic
        @JvmOverloads
        fun aim(
            eyeX: Float = 0f, eyeY: Float = 1.4f, eyeZ: Float = 0f,
            atX: Float = 0f, atY: Float = 0f, atZ: Float = -1.5f,
            failure: TrackingFailureReason = TrackingFailureReason.NONE,
        ) {
            aimed = Aim(floatArrayOf(eyeX, eyeY, eyeZ), floatArrayOf(atX, atY, atZ), failure, ActivityThread.currentApplication())
        }
    }
}

private class Aim(val eye: FloatArray, val at: FloatArray, val failure: TrackingFailureReason, val app: Any?)

private val defaultAim = Aim(floatArrayOf(0f, 1.4f, 0f), floatArrayOf(0f, 0f, -1.5f), TrackingFailureReason.NONE, null)

@Volatile private var aimed = defaultAim

private fun aimNow() = aimed.takeIf { it.app === ActivityThread.currentApplication() } ?: defaultAim

class Config(@Suppress("UNUSED_PARAMETER") session: Session) {
    enum class PlaneFindingMode { HORIZONTAL }
    enum class UpdateMode { BLOCKING }
    enum class FocusMode { AUTO }
    enum class LightEstimationMode { DISABLED }
    enum class InstantPlacementMode { DISABLED, LOCAL_Y_UP }
    enum class DepthMode { DISABLED, AUTOMATIC }
    enum class FlashMode { OFF, TORCH }

    var planeFindingMode = PlaneFindingMode.HORIZONTAL
    var updateMode = UpdateMode.BLOCKING
    var focusMode = FocusMode.AUTO
    var lightEstimationMode = LightEstimationMode.DISABLED
    var instantPlacementMode = InstantPlacementMode.DISABLED
    var depthMode = DepthMode.DISABLED
    var flashMode = FlashMode.OFF
}

class Frame internal constructor(
    val camera: Camera,
    private val width: Int,
    private val height: Int,
    private val instantPlacement: Boolean,
    private val floor: Plane,
) {
    /** The floor point seen at screen pixel (x, y), if the floor is in front of the camera. */
    fun hitTest(x: Float, y: Float): List<HitResult> {
        val d = ray(x, y) ?: return emptyList()
        val eye = camera.eye
        val t = -eye[1] / d[1]
        if (!(t > 0f) || t.isInfinite()) return emptyList()
        return listOf(HitResult(floor, Pose(eye[0] + t * d[0], 0f, eye[2] + t * d[2])))
    }

    /** A point [approxDistanceMeters] along the ray through (x, y), with instant placement on. */
    fun hitTestInstantPlacement(x: Float, y: Float, approxDistanceMeters: Float): List<HitResult> {
        if (!instantPlacement) return emptyList()
        val d = ray(x, y) ?: return emptyList()
        val e = camera.eye
        val s = approxDistanceMeters
        return listOf(HitResult(Point(), Pose(e[0] + s * d[0], e[1] + s * d[1], e[2] + s * d[2])))
    }

    /** The stand-in's image is already in display orientation: UVs are copied as they are. */
    fun transformDisplayUvCoords(uvIn: FloatBuffer, uvOut: FloatBuffer) {
        for (i in 0 until uvIn.limit()) uvOut.put(i, uvIn.get(i))
    }

    // Unit direction through pixel (x, y): unprojected through (projection × view)⁻¹; null while not tracking.
    private fun ray(x: Float, y: Float): FloatArray? {
        if (camera.trackingState != TrackingState.TRACKING) return null
        val proj = FloatArray(16)
        val view = FloatArray(16)
        val pv = FloatArray(16)
        val inv = FloatArray(16)
        camera.getProjectionMatrix(proj, 0, 0.1f, 100f)
        camera.getViewMatrix(view, 0)
        Matrix.multiplyMM(pv, 0, proj, 0, view, 0)
        if (!Matrix.invertM(inv, 0, pv, 0)) return null
        val nx = 2f * x / width - 1f
        val ny = 1f - 2f * y / height
        val near = unproject(inv, nx, ny, -1f)
        val far = unproject(inv, nx, ny, 1f)
        val d = FloatArray(3) { far[it] - near[it] }
        val len = sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        return FloatArray(3) { d[it] / len }
    }

    private fun unproject(inv: FloatArray, x: Float, y: Float, z: Float): FloatArray {
        val out = FloatArray(4)
        Matrix.multiplyMV(out, 0, inv, 0, floatArrayOf(x, y, z, 1f), 0)
        return FloatArray(3) { out[it] / out[3] }
    }
}

class Camera internal constructor(
    internal val eye: FloatArray,
    private val at: FloatArray,
    val trackingFailureReason: TrackingFailureReason,
    private val aspect: Float,
) {
    val trackingState: TrackingState
        get() = if (trackingFailureReason == TrackingFailureReason.NONE) TrackingState.TRACKING else TrackingState.PAUSED

    fun getProjectionMatrix(dest: FloatArray, offset: Int, near: Float, far: Float) =
        Matrix.perspectiveM(dest, offset, 60f, aspect, near, far)

    fun getViewMatrix(dest: FloatArray, offset: Int) {
        val f = FloatArray(3) { at[it] - eye[it] }
        val len = sqrt(f[0] * f[0] + f[1] * f[1] + f[2] * f[2])
        // Up is world y unless the camera looks (nearly) straight up or down; then it is -z.
        val vertical = len > 0f && abs(f[1] / len) > 0.99f
        Matrix.setLookAtM(dest, offset, eye[0], eye[1], eye[2], at[0], at[1], at[2],
            0f, if (vertical) 0f else 1f, if (vertical) -1f else 0f)
    }
}

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason {
    NONE, BAD_STATE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES, CAMERA_UNAVAILABLE
}

class Pose internal constructor(private val x: Float, private val y: Float, private val z: Float) {
    fun tx() = x
    fun ty() = y
    fun tz() = z
}

class HitResult internal constructor(val trackable: Trackable, val hitPose: Pose) {
    fun createAnchor() = Anchor(hitPose)
}

/** Keeps its pose; tracks until detached. */
class Anchor internal constructor(val pose: Pose) {
    @Volatile var trackingState = TrackingState.TRACKING
        private set

    fun detach() {
        trackingState = TrackingState.STOPPED
    }
}

interface Trackable

/** The floor. Its polygon is taken as 4 m around the camera; hits beyond are extended floor. */
class Plane internal constructor() : Trackable {
    enum class Type { HORIZONTAL_UPWARD_FACING }

    val type = Type.HORIZONTAL_UPWARD_FACING

    val trackingState: TrackingState
        get() = if (aimNow().failure == TrackingFailureReason.NONE) TrackingState.TRACKING else TrackingState.PAUSED

    fun isPoseInPolygon(pose: Pose): Boolean {
        val eye = aimNow().eye
        return hypot(pose.tx() - eye[0], pose.tz() - eye[2]) <= 4f
    }
}

/** A feature point; also the trackable of instant-placement hits. */
class Point internal constructor() : Trackable

class DepthPoint internal constructor() : Trackable
