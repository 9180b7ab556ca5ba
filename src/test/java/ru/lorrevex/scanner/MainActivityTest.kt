/*
 * Robolectric tests that drive the start screen through its buttons. They check which status texts
 * are shown and which intent each state starts. start sets the AR and camera features, optionally
 * registers the ARCore package in the shadow package manager, and builds the activity. aSecond
 * advances the main looper clock so delayed work runs. shows compares title, body and primary
 * button with string resources, with null meaning hidden. click returns the intent started by a
 * click.
 */
package ru.lorrevex.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start screen, through MainActivity's own buttons. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The shadow package manager and the permission grants in these tests act on this application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val scan = ScanActivity::class.java.name
    /**
     * Runs everything posted to the main looper within the next second of its clock; the tests
     * expect one availability check to finish inside it.
     */
    private val aSecond = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /** Sets the phone up, starts the screen and, if [wait], lets the ARCore check end. */
    private fun start(arCapable: Boolean = true, installed: Boolean = true, wait: Boolean = true) =
        shadowOf(app.packageManager).run {
            // With this feature off, the screen treats the phone as unable to run AR (see
            // unsupportedPhoneOffersOtherWays).
            setSystemFeature("android.hardware.camera.ar", arCapable)
            setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
            // Without this package installed, the screen offers the install prompt instead of the
            // start button.
            if (installed) installPackage(PackageInfo().apply { packageName = "com.google.ar.core" })
            // setup() creates, starts and resumes the activity; with wait false the check is left
            // pending, so a test can see the checking state.
            Robolectric.buildActivity(MainActivity::class.java).setup().also { if (wait) aSecond() }
        }

    /** Asserts the texts of the status title, body and primary button; null: hidden. */
    private fun MainActivity.shows(title: Int?, body: Int?, button: Int?) = assertEquals(
        listOf(title, body, button).map { it?.let(::getString) },
        listOf(R.id.statusTitle, R.id.statusBody, R.id.btnPrimary).map { id ->
            findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        })

    /** Clicks a view; the activity it started, if any. */
    private fun MainActivity.click(id: Int): Intent? {
        // nextStartedActivity removes the intent it returns, so each click sees only what it
        // started itself; null when nothing was started.
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun checkingRetriesUntilInstalledAndStopsWhilePaused() {
        // Started without waiting, so the first shows sees the check still running and the second,
        // a second later, sees the start button.
        val c = start(wait = false)
        val a = c.get()
        a.shows(R.string.ar_checking, null, null)
        aSecond()
        a.shows(null, null, R.string.btn_start)
        // Pausing and resuming starts a fresh check; while paused, a passing second does not
        // finish it, so the checking text stays.
        c.pause().resume()   // a new check
        a.shows(R.string.ar_checking, null, null)
        c.pause(); aSecond()
        a.shows(R.string.ar_checking, null, null)
    }

    @Test
    fun installOpensStoreOnceThenRefusalShowsUnsupported() {
        val a = start(installed = false).get()
        a.shows(R.string.ar_install_title, R.string.ar_install_body, R.string.btn_ar_install)
        assertEquals(Intent.ACTION_VIEW, a.click(R.id.btnPrimary)?.action)
        assertNull(a.click(R.id.btnPrimary))   // remembered: not asked again, so refused
        a.shows(R.string.ar_unsupported_title, R.string.ar_unsupported_body, R.string.btn_other_ways)
    }

    @Test
    fun unsupportedPhoneOffersOtherWays() {
        val a = start(arCapable = false).get()
        a.shows(R.string.ar_unsupported_title, R.string.ar_unsupported_body, R.string.btn_other_ways)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnOther).visibility)
        // The button opens an intent whose data URI is the configured other-ways address.
        assertEquals(Config.URL_OTHER_WAYS, a.click(R.id.btnPrimary)?.dataString)
    }

    @Test
    fun startAsksForCameraAndDenialLeadsToAppSettings() {
        val c = start()
        val a = c.get()
        // Robolectric reports the permission request as a started activity with this action; its
        // details come from lastRequestedPermission.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, a.click(R.id.btnPrimary)?.action)
        val r = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), r.requestedPermissions.toList())
        // The denial is fed straight into the callback, as the system dialog would return it.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        a.shows(R.string.perm_camera_title, R.string.perm_camera_body, R.string.btn_perm_settings)
        c.pause().resume(); aSecond()   // the dialog closing resumes the screen: a new check
        a.shows(R.string.perm_camera_title, R.string.perm_camera_body, R.string.btn_perm_settings)
        val settings = a.click(R.id.btnPrimary)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings?.action)
        // The settings intent names this app through a package: URI.
        assertEquals("package:ru.lorrevex.scanner", settings?.dataString)
    }

    @Test
    fun startOpensScanWhenCameraIsGrantedOnRequestOrBefore() {
        val a = start().get()
        a.click(R.id.btnPrimary)
        val r = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals(scan, shadowOf(a).nextStartedActivity?.component?.className)
        // Once CAMERA is already granted, a single click opens the scan screen without a request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(scan, a.click(R.id.btnPrimary)?.component?.className)
    }

    @Test
    fun linksOpenSurveyAndOtherWays() {
        val a = start().get()
        assertEquals(Config.URL_ORDER_SURVEY, a.click(R.id.btnSurvey)?.dataString)
        assertEquals(Config.URL_OTHER_WAYS, a.click(R.id.btnOther)?.dataString)
    }
}
