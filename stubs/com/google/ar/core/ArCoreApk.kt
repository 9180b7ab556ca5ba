// Stand-in for ARCore's ArCoreApk (com.google.ar.core): ARCore is not served by any registry here,
// and no device is rebuilt. It answers from the phone as Android describes it: the AR-capable
// feature and whether the ARCore package is installed.
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import java.lang.ref.WeakReference

class ArCoreApk private constructor() {

    enum class Availability {
        UNKNOWN_CHECKING, SUPPORTED_INSTALLED, SUPPORTED_NOT_INSTALLED, SUPPORTED_APK_TOO_OLD,
        UNSUPPORTED_DEVICE_NOT_CAPABLE;

        val isTransient: Boolean get() = this == UNKNOWN_CHECKING
    }

    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    // The check under way: the context that started it (another context starts its own) and when.
    private var checking: WeakReference<Context>? = null
    private var checkStart = 0L

    /** UNKNOWN_CHECKING for ~300 ms after a check starts; the first call after that answers and ends it. */
    @Synchronized
    fun checkAvailability(context: Context): Availability {
        val now = SystemClock.uptimeMillis()
        if (checking?.get() !== context) {
            checking = WeakReference(context)
            checkStart = now
            return Availability.UNKNOWN_CHECKING
        }
        if (now - checkStart < CHECK_MS) return Availability.UNKNOWN_CHECKING
        checking = null
        return when {
            !arCapable(context) -> Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE
            arCoreInstalled(context) -> Availability.SUPPORTED_INSTALLED
            else -> Availability.SUPPORTED_NOT_INSTALLED
        }
    }

    /** Opens the store page when asked by the user; otherwise refuses like a declined prompt. */
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus {
        if (!arCapable(activity)) throw UnavailableDeviceNotCompatibleException()
        if (arCoreInstalled(activity)) return InstallStatus.INSTALLED
        if (!userRequestedInstall) throw UnavailableUserDeclinedInstallationException()
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$ARCORE")))
        return InstallStatus.INSTALL_REQUESTED
    }

    companion object {
        private const val CHECK_MS = 300L
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}

private const val ARCORE = "com.google.ar.core"

internal fun arCapable(c: Context) = c.packageManager.hasSystemFeature("android.hardware.camera.ar")

internal fun arCoreInstalled(c: Context) = try {
    c.packageManager.getPackageInfo(ARCORE, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
