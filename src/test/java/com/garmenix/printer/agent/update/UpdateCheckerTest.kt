/*
 * Runs the in-app update flow from MainActivity. A newer release on the fake backend is offered in
 * a prompt, downloaded through DownloadManager, and checked against an optional SHA-256. It is
 * then either handed to the package installer or deleted with a message. acceptUpdate sets the
 * config so the prompt can show at any hour, accepts it, plays the DownloadManager's part by hand,
 * and returns the activity. The tests then inspect the install intent, the file and the toast.
 */
package com.garmenix.printer.agent.update

import android.Manifest
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.ui.MainActivity
import com.garmenix.stubs.FakeBackend
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val backend = FakeBackend().start()

    @After fun stop() = backend.stop()

    // FileProvider caches its roots per authority in a static map; Robolectric gives every test new directories.
    @Before fun dropFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** Paired screen resumes with a newer release in the backend; accept the prompt, let the download finish. */
    private fun acceptUpdate(sha256: String?): MainActivity {
        // sha256 goes into the release as given. One test passes null; the other passes a digest
        // that the test expects not to match the bytes.
        backend.addRelease("viewer", "3.0.0", "APK 3.0.0".toByteArray(), sha256 = sha256, notes = "fixes")
        GarmeNixApp.from(RuntimeEnvironment.getApplication()).config.apply {
            laravelHost = backend.url
            // Equal quiet hours, together with prompting during business hours, keep the time of
            // day the test runs at from holding back the prompt.
            updateQuietStartHour = 0
            updateQuietEndHour = 0
            updatePromptDuringBusiness = true
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The checked flag lives on UpdateChecker itself and outlasts a single test, so it is
        // reset before each check.
        UpdateChecker.resetCheckedFlag()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var prompt: AlertDialog? = null
        // Polls up to 100 × 50 ms for the prompt. return@repeat ends only the current round, so
        // once the prompt is found the remaining rounds just idle and skip the sleep.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            prompt = ShadowDialog.getLatestDialog() as? AlertDialog
            if (prompt != null) return@repeat
            Thread.sleep(50)
        }
        assertTrue(prompt!!.findViewById<TextView>(android.R.id.message)!!.text.contains("เวอร์ชั่นใหม่: 3.0.0"))
        prompt!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Play DownloadManager: fetch the enqueued URL into its destination, then broadcast completion.
        val request = shadowOf(shadowOf(main.getSystemService(DownloadManager::class.java)).getRequest(0))
        // Fetches the enqueued URL from the fake backend into the destination path the app chose.
        File(request.destination.path!!).writeBytes(URL(request.uri.toString()).readBytes())
        // Id 0 is the request read above with getRequest(0).
        main.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    /**
     * The fixed file name the app downloads the update to.
     */
    private fun MainActivity.apk() = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "garmenix-viewer-update.apk")

    @Test
    fun newerReleaseIsPromptedDownloadedVerifiedAndInstalled() {
        val main = acceptUpdate(null)
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's FileProvider under the
        // external_downloads root, not a file path.
        assertEquals("content://${main.packageName}.fileprovider/external_downloads/garmenix-viewer-update.apk", install.data.toString())
        assertEquals("APK 3.0.0", main.apk().readText())
    }

    @Test
    fun mismatchingDownloadIsDeletedWithItsMessage() {
        val main = acceptUpdate("0".repeat(64))
        assertFalse(main.apk().exists())
        assertEquals("ไฟล์อัพเดทไม่ถูกต้อง", ShadowToast.getTextOfLatestToast())
        // Nothing was sent to the installer.
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
