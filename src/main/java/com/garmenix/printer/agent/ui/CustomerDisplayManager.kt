package com.garmenix.printer.agent.ui

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import timber.log.Timber

/**
 * Manager for an optional secondary display ("customer display" facing the customer).
 * Presents a simple fullscreen WebView over any non-primary display found.
 *
 * If zero secondary displays are attached, all calls become silent no-ops so
 * callers do not need to branch on hardware presence.
 *
 * Lifecycle notes:
 * - Display adds/removes/changes are detected via a [DisplayManager.DisplayListener]
 * - When a display comes and goes we either tear down the [Presentation] or
 *   recreate it automatically using the most recent content
 * - If the same display was already presented, calls are cheap
 */
class CustomerDisplayManager(private val appContext: Context) {

    private val displayManager = appContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private var presentation: HtmlPresentation? = null
    private var lastHtml: String? = null
    private var lastIdle = "GarmeNix"

    /**
     * Every add, remove or change on any display, the primary included, triggers a full refresh.
     */
    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) { refresh() }
        override fun onDisplayRemoved(displayId: Int) { refresh() }
        override fun onDisplayChanged(displayId: Int) { refresh() }
    }

    init {
        // A null handler delivers callbacks on the constructing thread's looper; release() is what
        // unregisters it.
        displayManager.registerDisplayListener(listener, null)
    }

    /** Returns true when a secondary display (other than the primary) is connected. */
    fun isAvailable(): Boolean = pickSecondaryDisplay() != null

    /** Renders the given HTML on the secondary display. No-op when no display exists. */
    fun showHtml(html: String) {
        // Stored before the display check so a display attached later still shows this content via
        // refresh().
        lastHtml = html
        val target = pickSecondaryDisplay() ?: return
        ensurePresentation(target)
        presentation?.loadHtml(html)
    }

    /** Clears content and shows a placeholder text. */
    fun clear(idleMessage: String = "GarmeNix") {
        // With lastHtml cleared, later refreshes show this idleMessage again.
        lastHtml = null
        lastIdle = idleMessage
        val target = pickSecondaryDisplay() ?: return
        ensurePresentation(target)
        presentation?.showIdle(idleMessage)
    }

    /** Dismiss the current presentation, if any. */
    fun dismiss() {
        // Any exception from dismiss is swallowed; the reference is dropped either way.
        runCatching { presentation?.dismiss() }
        presentation = null
    }

    /** Release listener + presentation. */
    fun release() {
        // Listener goes first so no display event can recreate the presentation after it is
        // dismissed.
        runCatching { displayManager.unregisterDisplayListener(listener) }
        dismiss()
    }

    private fun refresh() {
        val target = pickSecondaryDisplay()
        if (target == null) {
            dismiss()
            return
        }
        ensurePresentation(target)
        // Re-sent on every display event, so the WebView reloads even when the chosen display is
        // unchanged.
        lastHtml?.let { presentation?.loadHtml(it) } ?: presentation?.showIdle(lastIdle)
    }

    private fun pickSecondaryDisplay(): Display? {
        // Displays flagged for presentation win; otherwise the first non-default display is used.
        val presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        if (presentationDisplays.isNotEmpty()) return presentationDisplays.first()
        return displayManager.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
    }

    private fun ensurePresentation(display: Display) {
        val current = presentation
        // Same display id: keep the existing presentation and what it is showing.
        if (current != null && current.display?.displayId == display.displayId) return
        runCatching { presentation?.dismiss() }
        presentation = try {
            // show() runs onCreate, so the views exist before the caller loads HTML or idle text.
            HtmlPresentation(appContext, display).also { it.show() }
        } catch (e: Exception) {
            // Failure leaves presentation null, so later calls do nothing until another call or
            // display event retries.
            Timber.w(e, "[CustomerDisplay] could not show presentation on display ${display.displayId}")
            null
        }
    }

    /** Fullscreen Presentation hosting a WebView and an idle text view. */
    private class HtmlPresentation(context: Context, display: Display) : Presentation(context, display) {
        private var webView: WebView? = null
        private var idleView: TextView? = null
        private var root: FrameLayout? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            root = FrameLayout(context).apply {
                setBackgroundColor(Color.WHITE)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            webView = WebView(context).apply {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    mediaPlaybackRequiresUserGesture = false
                    // Content comes from a string, so file access is not needed.
                    allowFileAccess = false
                }
            }
            idleView = TextView(context).apply {
                text = "GarmeNix"
                textSize = 64f
                setTextColor(Color.parseColor("#F97316"))
                gravity = Gravity.CENTER
            }
            root!!.addView(
                webView!!, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            // Added after the WebView so the label is drawn on top of it.
            root!!.addView(
                idleView!!, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ).apply { gravity = Gravity.CENTER }
            )
            setContentView(root!!)
            showIdle("GarmeNix")
        }

        fun loadHtml(html: String) {
            // Before onCreate the views are null and the HTML is dropped; the manager's lastHtml
            // is what survives.
            if (webView == null) return
            idleView?.visibility = android.view.View.GONE
            webView?.visibility = android.view.View.VISIBLE
            // With an about:blank base URL, relative links in the HTML have no real origin to
            // resolve against.
            webView?.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null)
        }

        fun showIdle(message: String) {
            val v = idleView ?: return
            v.text = message
            v.visibility = android.view.View.VISIBLE
            webView?.visibility = android.view.View.GONE
        }
    }
}
