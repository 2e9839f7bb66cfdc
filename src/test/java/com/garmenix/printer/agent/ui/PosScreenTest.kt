/*
 * Checks the POS screen's WebView shell. It covers the hidden menu sheet and its entries, how
 * documents from the page are saved, opened or downloaded, which links stay in the WebView, and
 * HTML mirrored to a customer display. launchPaired sets only the host before building
 * MainActivity. The page-side JavaScript interface is fetched from the WebView's shadow and called
 * directly, as page script would call it.
 */
package com.garmenix.printer.agent.ui

import android.Manifest
import android.app.DownloadManager
import android.app.Presentation
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.stubs.FakeBackend
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PosScreenTest {
    private val backend = FakeBackend().start()

    @After fun stop() = backend.stop()

    // FileProvider caches its roots per authority in a static map; Robolectric gives every test new directories.
    @Before fun dropFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With a host set, MainActivity stays on the POS screen instead of starting SetupActivity.
     */
    private fun launchPaired(): MainActivity {
        GarmeNixApp.from(RuntimeEnvironment.getApplication()).config.laravelHost = backend.url
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.web() = findViewById<WebView>(R.id.webview)
    private fun MainActivity.bridge() = shadowOf(web()).getJavascriptInterface("GarmeNixAndroid") as GarmeNixBridge

    @Test
    fun tripleTapOpensMenuSheetAndEachEntryDoesItsJob() {
        val main = launchPaired()
        // The first launch requests exactly one permission, the notification one.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        // Three ACTION_UP events at the same point count as the triple tap that opens the menu
        // sheet.
        repeat(3) { main.web().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0)) }
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        fun item(id: Int) = sheet.findViewById<View>(id)!!
        // The discover and printer entries stay hidden on this screen.
        assertEquals(View.GONE, item(R.id.item_discover).visibility)
        assertEquals(View.GONE, item(R.id.item_printers).visibility)
        assertEquals("v2.9.0-viewer", (item(R.id.sheet_version) as TextView).text)

        item(R.id.item_pair).performClick()
        assertEquals(SetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        item(R.id.item_advanced).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        item(R.id.item_reload).performClick()
        // Reload calls reload on the WebView exactly once.
        assertEquals(1, shadowOf(main.web()).reloadInvocations)
        item(R.id.item_about).performClick()
        idle()
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        // About shows version and build plus the stored server URL.
        assertEquals("เวอร์ชัน 2.9.0-viewer (build 60)\n\nเซิร์ฟเวอร์: ${backend.url}",
            about.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // A swipe down from the top edge opens the sheet as well.
        val drop = 70 * main.resources.displayMetrics.density
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 2f, 0))
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200f, 2f + drop, 0))
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again is BottomSheetDialog && again.isShowing)
        // The swipe creates a new sheet instance rather than reshowing the first.
        assertNotSame(sheet, again)
    }

    @Test
    fun base64PdfFromBridgeIsSavedAndOpenedAndLinksDownload() {
        val main = launchPaired()
        val pdf = "%PDF-1.4 receipt".toByteArray()
        // The data: prefix is stripped before decoding, and the slash in the name becomes an
        // underscore. For example, inv/07.pdf lands as downloads/inv_07.pdf in the cache
        // directory.
        main.bridge().saveBase64("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP), "inv/07.pdf", "application/pdf")
        idle()
        assertArrayEquals(pdf, File(main.cacheDir, "downloads/inv_07.pdf").readBytes())
        // Opening goes through a chooser wrapping ACTION_VIEW on a FileProvider content URI, with
        // read permission granted to the receiver.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val open = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        assertEquals("content://${main.packageName}.fileprovider/downloads/inv_07.pdf", open.data.toString())
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // http(s) downloads and .pdf navigation go to DownloadManager; a failed blob download shows its message.
        shadowOf(main.web()).downloadListener.onDownloadStart("${backend.url}/r", "UA", "attachment; filename=r.csv", "text/csv", 0)
        fun nav(url: String) = shadowOf(main.web()).webViewClient.shouldOverrideUrlLoading(main.web(), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // True means the WebView does not load the URL itself. A .pdf path, even with a query,
        // goes to DownloadManager named after the last path segment.
        assertTrue(nav("${backend.url}/docs/a.pdf?x=1"))
        val dm = shadowOf(main.getSystemService(DownloadManager::class.java))
        // Two requests: the csv from the listener, then the pdf from navigation.
        assertEquals(2, dm.requestCount)
        assertEquals("r.csv", shadowOf(dm.getRequest(0)).title)
        assertEquals("application/pdf", shadowOf(dm.getRequest(1)).mimeType)
        assertEquals("a.pdf", shadowOf(dm.getRequest(1)).destination.lastPathSegment)
        // Pages of the POS host stay in the WebView; another host's page opens outside the app.
        assertFalse(nav("${backend.url}/pos/orders"))
        assertTrue(nav("https://pay.example/checkout"))
        // The outside page is started as an intent carrying the same URL.
        assertEquals("https://pay.example/checkout", shadowOf(main).nextStartedActivity.dataString)
        // A failure reported by the page shows as a toast prefixed with "Document failed".
        main.bridge().downloadFailed("TypeError: Failed to fetch")
        idle()
        assertEquals("Document failed: TypeError: Failed to fetch", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun htmlSentToCustomerDisplayShowsOnSecondaryDisplay() {
        val main = launchPaired()
        // With no secondary display attached, showing returns false and nothing is shown.
        assertFalse(main.bridge().showOnCustomerDisplay("<h1>early</h1>"))
        // Robolectric adds a 480x320 dp display. Idling lets the activity handle the display-added
        // callback before the bridge is asked again.
        val displayId = ShadowDisplayManager.addDisplay("w480dp-h320dp")
        idle()
        assertTrue(main.bridge().hasCustomerDisplay())
        assertTrue(main.bridge().showOnCustomerDisplay("<h1>Total 120.00</h1>"))
        idle()
        // The HTML appears in a Presentation on the added display. Its content root holds a
        // WebView at index 0 and an idle TextView at index 1, and only one of them is visible at a
        // time.
        val shown = ShadowDialog.getLatestDialog() as Presentation
        assertTrue(shown.isShowing)
        assertEquals(displayId, shown.display.displayId)
        val root = shown.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val web = root.getChildAt(0) as WebView
        val idleText = root.getChildAt(1) as TextView
        // The HTML is loaded as data with a base URL, not navigated to.
        assertEquals("<h1>Total 120.00</h1>", shadowOf(web).lastLoadDataWithBaseURL.data)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(View.GONE, idleText.visibility)
        // Clearing hides the page and shows the fixed idle text again.
        assertTrue(main.bridge().clearCustomerDisplay())
        idle()
        assertEquals(View.VISIBLE, idleText.visibility)
        assertEquals("GarmeNix", idleText.text)
    }
}
