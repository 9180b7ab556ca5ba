/*
 * Start screen that lets a scan begin only once ARCore is available and camera access is granted.
 * Each onResume asks ArCoreApk for availability, retrying every 200 ms on a main-thread handler
 * while the answer is transient. The result sets up one shared primary button to start a scan,
 * request an ARCore install, or open the other-ways page. Each show method rewrites the same
 * status views and button, so the last call wins. Camera permission is requested only when the
 * start button is pressed.
 */
package ru.lorrevex.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.ar.core.ArCoreApk
import ru.lorrevex.scanner.databinding.ActivityMainBinding

/**
 * Стартовый экран приложения.
 *
 * Проверка ARCore выполняется на каждом onResume; пока ответ не готов,
 * проверка повторяется через handler.
 *
 * Запрос на CAMERA — лениво, в момент старта скана.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding

    /** Чтобы не мучить юзера повторным диалогом в фоне. */
    private var userRequestedArInstall = false
    /**
     * Carries the availability retries on the main thread, and onPause clears all of its queued
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Set by a denial, so the check that runs when the dialog's close resumes the screen keeps its prompt. */
    private var cameraDenied = false

    /**
     * Registered as a field so the launcher exists before the activity starts. A grant opens the
     * scan screen, and a denial sets the flag and shows the settings prompt.
     */
    private val cameraPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        cameraDenied = !granted
        if (granted) startScan() else showCameraDenied()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnSurvey.setOnClickListener { openUrl(Config.URL_ORDER_SURVEY) }
        b.btnOther.setOnClickListener { openUrl(Config.URL_OTHER_WAYS) }
    }

    override fun onResume() {
        super.onResume()
        checkArAvailability()
    }

    override fun onPause() {
        super.onPause()
        // Drops any queued 200 ms retry, so polling stops while the screen is hidden and onResume
        // starts a fresh check.
        handler.removeCallbacksAndMessages(null)
    }

    // ── ARCore availability ────────────────────────────────────────────
    private fun checkArAvailability() {
        val availability = ArCoreApk.getInstance().checkAvailability(this)

        // результат ещё не готов — повторяем проверку через 200 мс
        if (availability.isTransient) {
            // The primary button is hidden while checking, so no earlier click handler can fire
            // before the result is known.
            showStatus(getString(R.string.ar_checking), body = null, primaryVisible = false)
            handler.postDelayed({ checkArAvailability() }, 200)
            return
        }
        when (availability) {
            ArCoreApk.Availability.SUPPORTED_INSTALLED -> showReadyToScan()
            ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED,
            ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD -> showNeedArInstall()
            ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE -> showUnsupported()
            else -> showUnsupported()
        }
    }

    private fun showReadyToScan() {
        hideStatus()
        b.btnPrimary.visibility = View.VISIBLE
        b.btnPrimary.text = getString(R.string.btn_start)
        b.btnPrimary.setOnClickListener { ensureCameraThenScan() }
        // After a denial, closing the dialog resumes the screen and lands here. The prompt is
        // shown again until the permission is actually held. If the user grants it in Settings,
        // the check passes and the start button stays even though the flag is still true.
        if (cameraDenied && ContextCompat.checkSelfPermission(
                this, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) showCameraDenied()
    }

    private fun showNeedArInstall() {
        showStatus(
            title = getString(R.string.ar_install_title),
            body = getString(R.string.ar_install_body),
            primaryVisible = true
        )
        b.btnPrimary.text = getString(R.string.btn_ar_install)
        b.btnPrimary.setOnClickListener { requestArInstall() }
    }

    private fun showUnsupported() {
        showStatus(
            title = getString(R.string.ar_unsupported_title),
            body = getString(R.string.ar_unsupported_body),
            primaryVisible = true
        )
        b.btnPrimary.text = getString(R.string.btn_other_ways)
        b.btnPrimary.setOnClickListener { openUrl(Config.URL_OTHER_WAYS) }
        b.btnOther.visibility = View.GONE
    }

    private fun showCameraDenied() {
        showStatus(
            title = getString(R.string.perm_camera_title),
            body = getString(R.string.perm_camera_body),
            primaryVisible = true
        )
        b.btnPrimary.text = getString(R.string.btn_perm_settings)
        b.btnPrimary.setOnClickListener {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)
                )
            )
        }
    }

    private fun showStatus(title: String, body: String?, primaryVisible: Boolean) {
        b.statusTitle.apply { visibility = View.VISIBLE; text = title }
        b.statusBody.apply {
            // Only null hides the body; an empty string leaves it visible but blank.
            visibility = if (body != null) View.VISIBLE else View.GONE
            text = body ?: ""
        }
        b.btnPrimary.visibility = if (primaryVisible) View.VISIBLE else View.GONE
    }

    private fun hideStatus() {
        b.statusTitle.visibility = View.GONE
        b.statusBody.visibility = View.GONE
    }

    private fun requestArInstall() {
        try {
            // On the first press true is passed, so ARCore may show its own install prompt. Once
            // INSTALL_REQUESTED comes back, later calls pass false, so that prompt is not shown
            // again. The resume after the install flow reruns the availability check.
            val status = ArCoreApk.getInstance().requestInstall(this, !userRequestedArInstall)
            if (status == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                userRequestedArInstall = true
            }
        } catch (e: Exception) {
            // Any failure while requesting the install falls back to the unsupported screen, which
            // offers the other-ways page instead.
            showUnsupported()
        }
    }

    // ── Camera permission ──────────────────────────────────────────────
    private fun ensureCameraThenScan() {
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        // If the permission is already held, the scan starts at once; otherwise the system
        // dialog's answer arrives in the launcher callback.
        if (granted) startScan() else cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun startScan() {
        startActivity(Intent(this, ScanActivity::class.java))
    }

    private fun openUrl(url: String) {
        // The page opens in whichever app handles ACTION_VIEW for the address; the addresses are
        // built from Config.SITE.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
