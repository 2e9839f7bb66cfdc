/*
 * Hosts the configured point-of-sale web page in a full-screen WebView and adds native handling
 * around it. onCreate sends an unconfigured install to setup; otherwise it configures the WebView
 * and loads the host. That setup covers settings, the JS bridge, the download listener, the
 * navigation client and a popup-aware chrome client. Downloads go through handleDownload: blob
 * URLs use injected JS that calls back into the bridge, http(s) URLs go to the system
 * DownloadManager with the WebView's cookies, and anything else goes to an external app. A
 * downward swipe from the top edge or three quick taps in the top-left corner open a bottom-sheet
 * menu, while onResume and onPause keep the WebView, immersive mode and update check in step with
 * the lifecycle.
 */
package com.garmenix.printer.agent.ui

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.databinding.ActivityMainBinding
import com.garmenix.printer.agent.update.UpdateChecker
import java.io.File
import java.util.Locale
import org.json.JSONObject
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the configuration check, so it is already set even when the
     * activity immediately redirects to setup and finishes.
     */
    private lateinit var binding: ActivityMainBinding

    /** Wall-clock start of the current page load, for perf logging. */
    private var pageLoadStartMs: Long = 0L

    /** JS bridge exposed to the WebView. */
    private val garmeNixBridge = GarmeNixBridge(this)

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires; the result is ignored because a denial only affects
     * notifications.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { _ ->
        // No-op.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars; together with the immersive flags applied in
        // onResume the WebView fills the whole screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val app = GarmeNixApp.from(this)
        // Without a configured host there is nothing to load, so setup is opened and the early
        // return skips all WebView configuration.
        if (!app.config.isConfigured) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        // First launch shows an edge-swipe hint, then never again.
        maybeShowEdgeSwipeHint()
        // Runs on every launch but only prompts on Android 13+ when the permission is still
        // missing.
        requestNotificationPermissionIfNeeded()

        val webView: WebView = binding.webview
        configurePosWebView(webView)
        // The same host string is compared against in shouldOverrideUrlLoading to decide which
        // main-frame navigations stay inside the app.
        webView.loadUrl(app.config.laravelHost)

        // Disable pull-to-refresh.
        binding.swipeRefresh.isEnabled = false

        binding.fabSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.fabReload.setOnClickListener {
            binding.webview.reload()
        }
        // Installs a touch listener on the WebView; the top-edge swipe is handled separately in
        // dispatchTouchEvent.
        installHiddenSettingsGesture()

        // Back walks the WebView history first; with no history left, the callback disables itself
        // before re-dispatching, otherwise onBackPressed would route straight back into this same
        // callback instead of the default finishing behaviour.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (binding.webview.canGoBack()) {
                        binding.webview.goBack()
                    } else {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            },
        )
    }

    /**
     * POS-style WebView: full JS, DOM storage, popup windows. The GarmeNixAndroid
     * UA suffix lets the server detect this device as the wrapper agent.
     */
    private fun configurePosWebView(webView: WebView) {
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all of them.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Append a marker so the server can recognize this device as our wrapper.
            val ua = userAgentString ?: ""
            // The contains-check keeps the marker from being appended twice, so the string ends as
            // "<original UA> GarmeNixAndroid/<VERSION_NAME>" exactly once per WebView.
            if (!ua.contains("GarmeNixAndroid/")) {
                userAgentString = "$ua GarmeNixAndroid/${BuildConfig.VERSION_NAME}"
            }
        }

        // The name must match window.GarmeNixAndroid used by the downloadBlob script; popup
        // WebViews configured through this method get the same bridge instance.
        webView.addJavascriptInterface(garmeNixBridge, "GarmeNixAndroid")
        // The content-length argument is ignored; downloads are sized by DownloadManager or the
        // page's blob.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            handleDownload(webView, url, userAgent, contentDisposition, mimeType)
        }

        webView.webViewClient = object : WebViewClient() {
            // The PDF check runs first and for every frame, so a PDF link is always downloaded
            // rather than navigated; returning false lets the WebView load the URL itself.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val url = request.url.toString()
                // For example a path ending ".PDF?x=1" matches because the query is dropped and
                // the path lowercased before the suffix test.
                if (isPdfUrl(url)) {
                    handleDownload(view, url, null, null, guessMimeType(url))
                    return true
                }
                // Pages of other hosts open outside the app, so only the POS host gets the bridge.
                if (request.isForMainFrame && url.startsWith("http", ignoreCase = true) &&
                    request.url.host != Uri.parse(GarmeNixApp.from(this@MainActivity).config.laravelHost).host
                ) {
                    // Only http(s) main-frame navigations whose host differs from the configured
                    // host's host leave the app; other schemes and subframes fall through to the
                    // WebView.
                    openExternalUrl(url)
                    return true
                }
                return false
            }

            override fun onPageStarted(
                view: WebView,
                url: String?,
                favicon: Bitmap?,
            ) {
                super.onPageStarted(view, url, favicon)
                // elapsedRealtime is monotonic, so the duration logged in onPageFinished is
                // unaffected by clock changes; a value of 0 means no page has started yet.
                pageLoadStartMs = SystemClock.elapsedRealtime()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Clears any refresh spinner, even though pull-to-refresh is disabled in onCreate.
                binding.swipeRefresh.isRefreshing = false
                if (pageLoadStartMs > 0L) {
                    val total = SystemClock.elapsedRealtime() - pageLoadStartMs
                    Timber.i("[PERF] page onFinished in ${total}ms url=$url")
                }
                // Read the browser's PerformanceTiming so we can split the
                // "blank screen" window into network vs JS-execution time.
                view.evaluateJavascript(PERF_TIMING_JS, null)
                // Replace window.print() with a console warning in this shell.
                view.evaluateJavascript(PRINT_POLYFILL_JS, null)
            }

            // Every failed request is logged, but only main-frame failures raise a toast, so a
            // broken image or script does not interrupt the operator.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Surface main-frame load failures so the operator doesn't sit
                // on a blank screen wondering what happened.
                super.onReceivedError(view, request, error)
                Timber.w(
                    "[WebView] load error code=%d \"%s\" mainFrame=%b url=%s",
                    error.errorCode,
                    error.description,
                    request.isForMainFrame,
                    request.url,
                )
                if (request.isForMainFrame) {
                    Toast.makeText(
                        this@MainActivity,
                        "POS WebView error: ${error.description}",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }

            // HTTP error statuses (4xx/5xx) are logged for every frame and never shown to the
            // user.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Timber.w(
                    "[WebView] HTTP %d loading %s",
                    errorResponse.statusCode,
                    request.url,
                )
            }

            // Returning true tells the WebView the crash was handled, so the app process is not
            // killed; the dead WebView is destroyed and recreate() rebuilds the activity, which
            // reloads the configured host in onCreate.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                view.destroy()
                Toast.makeText(
                    this@MainActivity,
                    "WebView restarted after renderer crash",
                    Toast.LENGTH_SHORT,
                ).show()
                recreate()
                return true
            }
        }
        webView.webChromeClient = popupAwareChromeClient()
    }

    private fun popupAwareChromeClient(): WebChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            // Warnings, including those from the print shim, and errors go to Timber; returning
            // true suppresses the WebView's own logging of them.
            if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR ||
                cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING
            ) {
                Timber.w("[WebView/console] ${cm.message()} @ ${cm.sourceId()}:${cm.lineNumber()}")
                return true
            }
            // Other levels (the [PERF] timing lines among them) keep the WebView's own logcat output.
            return false
        }

        // Handles window.open and target=_blank popups, which reach here because
        // setSupportMultipleWindows and automatic window opening are enabled in
        // configurePosWebView.
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            val popupWebView = WebView(this@MainActivity).apply {
                setBackgroundColor(Color.WHITE)
                // Configuring the popup like the main WebView gives it the same UA marker, bridge,
                // download handling and navigation rules; the chrome client installed here is then
                // replaced below, so the popup's chrome client handles only onCloseWindow.
                configurePosWebView(this)
            }
            val dialog = Dialog(this@MainActivity).apply {
                setContentView(popupWebView)
                // Destroying the popup WebView on dismiss releases it whether the page closed the
                // window or the user dismissed the dialog.
                setOnDismissListener { popupWebView.destroy() }
            }
            // Close the popup dialog when the page closes its window.
            popupWebView.webChromeClient = object : WebChromeClient() {
                override fun onCloseWindow(window: WebView) {
                    dialog.dismiss()
                }
            }
            dialog.show()
            // The full-screen size is applied after show(), once the dialog's window has been
            // created.
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )

            (resultMsg.obj as WebView.WebViewTransport).webView = popupWebView
            // Handing the new WebView back through the transport and sending the message is how
            // the WebView attaches the popup to the opener; returning true confirms a window was
            // created.
            resultMsg.sendToTarget()
            return true
        }
    }

    private fun isPdfUrl(url: String): Boolean {
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        return path.endsWith(".pdf")
    }

    /**
     * Only the .pdf suffix is recognised; every other path falls back to a generic binary type.
     */
    private fun guessMimeType(url: String): String {
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        return if (path.endsWith(".pdf")) "application/pdf" else "application/octet-stream"
    }

    /**
     * Called both by the download listener, which supplies server headers, and by
     * shouldOverrideUrlLoading, which passes null for them; the URL scheme then picks between
     * in-page blob fetch, DownloadManager, or an external app.
     */
    private fun handleDownload(
        webView: WebView,
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
    ) {
        // A missing or blank MIME type from the server is replaced by the URL-based guess.
        val resolvedMime = mimeType?.takeIf { it.isNotBlank() } ?: guessMimeType(url)
        // URLUtil derives the name from the Content-Disposition header when present, otherwise
        // from the URL path; a blank result falls back to the fixed document name.
        val fileName = URLUtil.guessFileName(url, contentDisposition, resolvedMime)
            .ifBlank { "garmenix-document.pdf" }

        when {
            // Blob URLs exist only inside the page's JS context, so they must be read by script in
            // the page rather than by DownloadManager.
            url.startsWith("blob:", ignoreCase = true) -> downloadBlob(webView, url, fileName, resolvedMime)
            url.startsWith("http://", ignoreCase = true) ||
                url.startsWith("https://", ignoreCase = true) -> {
                // Saves into the app-specific external Downloads directory, which needs no storage
                // permission, and shows a notification on completion.
                val request = DownloadManager.Request(Uri.parse(url))
                    .setTitle(fileName)
                    .setDescription("Downloading document")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setMimeType(resolvedMime)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
                    .addRequestHeader("User-Agent", userAgent ?: webView.settings.userAgentString)
                // The WebView's session cookie and user agent are copied onto the request so the
                // server treats the download as part of the same logged-in session.
                CookieManager.getInstance().getCookie(url)?.let { cookie ->
                    request.addRequestHeader("Cookie", cookie)
                }
                // Failures such as a disabled or missing download service become a toast instead
                // of a crash.
                runCatching {
                    val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    manager.enqueue(request)
                    Toast.makeText(this, "Downloading $fileName", Toast.LENGTH_SHORT).show()
                }.onFailure { e ->
                    Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
            else -> openExternalUrl(url)
        }
    }

    /**
     * The script fetches the blob inside the page, reads it as a data URL and passes the full data
     * URL, prefix included, with the name and MIME type to the bridge's saveBase64; any failure
     * goes to downloadFailed. JSONObject.quote turns each value into a quoted, escaped JS string
     * literal.
     */
    private fun downloadBlob(webView: WebView, url: String, fileName: String, mimeType: String) {
        val js = """
            (async function() {
              try {
                const response = await fetch(${JSONObject.quote(url)});
                const blob = await response.blob();
                const reader = new FileReader();
                reader.onloadend = function() {
                  window.GarmeNixAndroid.saveBase64(
                    reader.result,
                    ${JSONObject.quote(fileName)},
                    ${JSONObject.quote(mimeType)}
                  );
                };
                reader.readAsDataURL(blob);
              } catch (e) {
                window.GarmeNixAndroid.downloadFailed(String(e));
              }
            })();
        """.trimIndent()
        // evaluateJavascript returns immediately, so the toast appears before the file has been
        // saved.
        webView.evaluateJavascript(js, null)
        Toast.makeText(this, "Preparing document ...", Toast.LENGTH_SHORT).show()
    }

    private fun openExternalUrl(url: String) {
        // startActivity throws when no app handles the URL; the failure is turned into a toast.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The FileProvider authority is "<packageName>.fileprovider", which must match the provider
     * declared for the app, and the read-permission flag lets the chosen app open the content URI.
     */
    internal fun openDocumentFile(file: File, mimeType: String) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching {
            startActivity(Intent.createChooser(intent, "Open document"))
        }.onFailure {
            Toast.makeText(this, "No PDF viewer/print app installed", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The isInitialized check guards the WebView call; the update check and immersive flags run on
     * every return to the foreground.
     */
    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized) binding.webview.onResume()

        // Silent update check on resume.
        UpdateChecker.checkInBackground(this)
        // Re-apply immersive mode after returning from notifications/recents.
        applyImmersiveSticky()
    }

    /**
     * Re-apply immersive mode every time the activity comes back to the
     * foreground.
     */
    @Suppress("DEPRECATION")
    private fun applyImmersiveSticky() {
        // The sticky immersive flag hides the status and navigation bars and lets a swipe reveal
        // them only briefly before they hide again.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            )
    }

    /**
     * Lazy, so the preferences are opened on first use inside onCreate, after the activity has a
     * usable context, rather than during construction.
     */
    private val uiPrefs by lazy { getSharedPreferences("garmenix_ui", MODE_PRIVATE) }

    /**
     * Show the "Swipe from top for menu" hint once per install for 4 seconds,
     * then mark it dismissed forever in SharedPreferences.
     */
    private fun maybeShowEdgeSwipeHint() {
        if (uiPrefs.getBoolean(PREF_EDGE_HINT_SHOWN, false)) return
        if (!::binding.isInitialized) return
        binding.tvEdgeHint.visibility = View.VISIBLE
        // After 4 s the hint fades out over 400 ms and is then removed from layout; the flag is
        // written only when the delay fires, so closing the activity within those 4 s shows the
        // hint again next time.
        binding.tvEdgeHint.postDelayed({
            binding.tvEdgeHint.animate().alpha(0f).setDuration(400).withEndAction {
                binding.tvEdgeHint.visibility = View.GONE
            }.start()
            uiPrefs.edit().putBoolean(PREF_EDGE_HINT_SHOWN, true).apply()
        }, 4_000L)
    }

    /**
     * -1 means no candidate swipe is in progress; any non-negative value is the y where a touch
     * began inside the top zone.
     */
    private var edgeSwipeStartY: Float = -1f
    private val edgeSwipeTopZoneDp = 24f      // swipes must start within the top 24dp
    private val edgeSwipeMinDistanceDp = 60f  // and drop ≥60dp to trigger the sheet

    /**
     * Overriding dispatch sees every touch before the WebView does. For example at density 2.75
     * the top zone is 66 px and the minimum drop 165 px: a touch-down at y=40 followed by a move
     * to y=205 (a drop of 165) opens the menu.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val density = resources.displayMetrics.density
        val topZonePx = edgeSwipeTopZoneDp * density
        val minDistPx = edgeSwipeMinDistanceDp * density

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only touches starting inside the top zone arm the swipe; anything lower disarms
                // it.
                edgeSwipeStartY = if (ev.y <= topZonePx) ev.y else -1f
            }
            MotionEvent.ACTION_MOVE -> {
                if (edgeSwipeStartY >= 0f && ev.y - edgeSwipeStartY >= minDistPx) {
                    edgeSwipeStartY = -1f
                    showMenuBottomSheet()
                    // Consuming this move keeps it from the WebView; resetting the start first
                    // means later moves of the same gesture pass through and cannot reopen the
                    // sheet.
                    return true
                }
            }
            // Lifting or cancelling the touch always disarms the swipe.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                edgeSwipeStartY = -1f
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun showMenuBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val sheet = layoutInflater.inflate(R.layout.sheet_main_menu, null)
        dialog.setContentView(sheet)

        sheet.findViewById<TextView>(R.id.sheet_version).text =
            "v${BuildConfig.VERSION_NAME}"

        // Each menu entry that opens an activity also dismisses the sheet through this helper.
        fun launch(target: Class<*>) {
            startActivity(Intent(this, target))
            dialog.dismiss()
        }

        // Discovery and printer list entries are hidden in this build.
        listOf(R.id.item_discover, R.id.item_printers).forEach { id ->
            sheet.findViewById<View>(id).visibility = View.GONE
        }

        // The non-null lookups require these ids to exist in the sheet layout; item_pair is looked
        // up as nullable, so the layout may omit it.
        sheet.findViewById<View>(R.id.item_printers).setOnClickListener { launch(PrintersListActivity::class.java) }
        sheet.findViewById<View>(R.id.item_discover).setOnClickListener { launch(DiscoveryActivity::class.java) }
        sheet.findViewById<View?>(R.id.item_pair)?.setOnClickListener    { launch(SetupActivity::class.java) }
        sheet.findViewById<View>(R.id.item_advanced).setOnClickListener  { launch(SettingsActivity::class.java) }
        sheet.findViewById<View>(R.id.item_reload).setOnClickListener {
            binding.webview.reload()
            dialog.dismiss()
        }
        sheet.findViewById<View>(R.id.item_about).setOnClickListener {
            dialog.dismiss()
            showAboutDialog()
        }

        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?: return@setOnShowListener
            // Posting waits until the sheet has been laid out, so sheet.height is measured;
            // expanding with skipCollapsed shows the whole menu at once and a drag down dismisses
            // it without a half state.
            bottomSheet.post {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.isFitToContents = true
                behavior.skipCollapsed = true
                behavior.peekHeight = sheet.height
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        dialog.show()
    }

    private fun showAboutDialog() {
        val cfg = GarmeNixApp.from(this).config
        // Version name, version code and the configured host are shown so the operator can report
        // which build and server are in use.
        val versionLine = getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        val serverLine  = getString(R.string.about_server, cfg.laravelHost)
        AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage("$versionLine\n\n$serverLine")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onPause() {
        // The WebView is paused before super.onPause, the reverse of onResume, so its timers and
        // media stop while the activity is in the background.
        if (::binding.isInitialized) binding.webview.onPause()
        super.onPause()
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS only exists as a runtime permission from Android 13 (Tiramisu), so
        // older versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Tap counter and window start for the hidden corner gesture.
     */
    private var settingsTapCount = 0
    private var settingsTapStartedAt = 0L

    private fun installHiddenSettingsGesture() {
        // Hidden escape hatch: three quick taps in the top-left corner of the
        // WebView open the menu sheet without adding visible chrome to the
        // POS surface.
        val hotZonePx = (96 * resources.displayMetrics.density).toInt()
        binding.webview.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener false
            if (event.x > hotZonePx || event.y > hotZonePx) return@setOnTouchListener false

            val now = System.currentTimeMillis()
            // Each tap series has a 2.5 s window from its first tap: taps at 0 s, 1 s and 2 s open
            // the menu, while with taps at 0 s, 1.5 s and 3 s the third starts a new series at
            // count 1.
            if (now - settingsTapStartedAt > 2_500) {
                settingsTapStartedAt = now
                settingsTapCount = 0
            }
            settingsTapCount++
            if (settingsTapCount in 1..2) {
                // Feedback is given for the first two taps so the user knows the series is
                // counting.
                Toast.makeText(this, "Backdoor tap $settingsTapCount/3", Toast.LENGTH_SHORT).show()
            }
            if (settingsTapCount >= 3) {
                // Both counters are reset so the next series starts fresh after the menu opens.
                settingsTapCount = 0
                settingsTapStartedAt = 0L
                showMenuBottomSheet()
            }
            // Returning false lets the WebView still receive every tap, so the page under the
            // corner keeps working.
            false
        }
    }

    /**
     * PERF_TIMING_JS logs performance.timing deltas through console.log, which the chrome client
     * leaves to the WebView's own output. PRINT_POLYFILL_JS swaps print for a console warning,
     * which the chrome client routes to Timber; its flag on window keeps it from patching twice
     * within one page.
     */
    companion object {
        // One-shot edge-swipe hint preference key.
        private const val PREF_EDGE_HINT_SHOWN = "edge_swipe_hint_shown"

        /**
         * JS snippet executed in onPageFinished to print performance.timing
         * deltas to logcat:
         *
         *   ttfb              → time until the first response byte.
         *   download          → response body download time.
         *   domInteractive    → DOM parsed; scripts may still run.
         *   domContentLoaded  → DOMContentLoaded fired.
         *   load              → load event finished.
         */
        private const val PERF_TIMING_JS = """(function () {
  try {
    var t = performance.timing, n = t.navigationStart;
    console.log('[PERF] ttfb=' + (t.responseStart - n) +
      'ms download=' + (t.responseEnd - t.responseStart) +
      'ms domInteractive=' + (t.domInteractive - n) +
      'ms domContentLoaded=' + (t.domContentLoadedEventEnd - n) +
      'ms load=' + (t.loadEventEnd - n) + 'ms');
  } catch (e) {}
})();"""

        /**
         * Replaces window.print(), including in iframes created later, with a
         * console warning, once per page load.
         */
        private const val PRINT_POLYFILL_JS = """(function () {
  if (window.__garmenixPrintShim) return;
  window.__garmenixPrintShim = true;
  var warn = function () {
    try {
      console.warn('[GarmeNix] window.print() is unsupported in the Android shell. ' +
        'Set printer print_mode to "poll" or "direct" — server auto-detects this ' +
        'agent via the GarmeNixAndroid UA suffix.');
    } catch (e) {}
  };
  try { window.print = warn; } catch (e) {}
  // Patch any iframe that loads later — common pattern for the
  // browser-print flow which renders the receipt inside a hidden
  // iframe then calls iframe.contentWindow.print().
  var origCreate = document.createElement;
  document.createElement = function (tag) {
    var el = origCreate.apply(this, arguments);
    if (String(tag).toLowerCase() === 'iframe') {
      el.addEventListener('load', function () {
        try { if (el.contentWindow) el.contentWindow.print = warn; } catch (e) {}
      });
    }
    return el;
  };
})();"""
    }
}
