package com.garmenix.printer.agent.escpos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * render HTML → Bitmap ด้วย Android WebView (offscreen)
 * ให้ Chromium จัด layout ตัวอักษรไทย (วรรณยุกต์/สระลอย)
 *
 * การ render ต้องรันบน main thread + ไว้ใน coroutine ที่ cancel ได้ (timeout + dispose)
 * เพราะ WebView เป็น resource หนัก
 */
object HtmlRasterizer {

    // ถ้า render ไม่ทันภายในเวลานี้ ให้ fail แล้ว fallback เป็น text แทนการค้างงาน print
    private const val TIMEOUT_MS = 10_000L

    // failsafe กันความสูงเพี้ยน (กัน bitmap ใหญ่เกิน/OOM)
    private const val MAX_HEIGHT_PX = 16_000

    /**
     * render [html] → Bitmap กว้าง [widthPx] ความสูงยาวตามเนื้อหา
     * @param context ใช้ applicationContext สร้าง WebView
     */
    suspend fun render(context: Context, html: String, widthPx: Int): Bitmap =
        withTimeout(TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                val main = Handler(Looper.getMainLooper())
                // Set once by finish(). All callbacks touching it run on the main looper, so a
                // plain var is enough and later results are ignored.
                var done = false
                var webView: WebView? = null

                // Runs at most once and always releases the WebView before resuming. This runs
                // whichever of success, failure, timeout or cancellation comes first.
                fun finish(result: Result<Bitmap>) {
                    if (done) return
                    done = true
                    try {
                        // Errors while tearing down are ignored so that the continuation is still
                        // resumed.
                        webView?.stopLoading(); webView?.destroy()
                    } catch (_: Throwable) {
                    }
                    webView = null // ปล่อย WebView ทันทีหลังเสร็จ
                    result.exceptionOrNull()?.let {
                        if (cont.isActive) cont.resumeWithException(it)
                        return
                    }
                    if (cont.isActive) cont.resume(result.getOrThrow())
                }

                // วัดเนื้อหา → draw ลง Bitmap
                fun capture(view: WebView, width: Int, height: Int) {
                    try {
                        // Pages taller than MAX_HEIGHT_PX are cut off at the bottom rather than
                        // failing. Tiny heights are raised to 8px so createBitmap never gets zero.
                        val h = height.coerceIn(8, MAX_HEIGHT_PX)
                        view.measure(
                            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY),
                        )
                        view.layout(0, 0, width, h)
                        val bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bmp)
                        canvas.drawColor(Color.WHITE)
                        view.draw(canvas)
                        // ถ้า draw() ได้ "ภาพขาวเปล่า" ให้ลอง fallback ไป view.capturePicture()
                        if (isEffectivelyBlank(bmp)) {
                            Timber.w("[HtmlRasterizer] draw() ได้ภาพขาว — ลอง capturePicture()")
                            try {
                                val pic = view.capturePicture()
                                if (pic != null && pic.width > 0 && pic.height > 0) {
                                    canvas.drawColor(Color.WHITE) // ล้างของ draw() ที่ว่างทิ้งก่อน
                                    canvas.drawPicture(pic)
                                }
                            } catch (e: Throwable) {
                                Timber.w("[HtmlRasterizer] capturePicture พัง: ${e.message}")
                            }
                        }
                        // ยังขาวทั้ง draw() และ capturePicture() = กู้ไม่ได้ → fallback text
                        if (isEffectivelyBlank(bmp)) {
                            // The blank bitmap is freed here because the failure path never hands
                            // it to the caller.
                            bmp.recycle()
                            finish(
                                Result.failure(
                                    IllegalStateException(
                                        "raster: WebView วาดได้ภาพขาวเปล่า (ทั้ง draw และ capturePicture) — fallback text"
                                    )
                                )
                            )
                        } else {
                            finish(Result.success(bmp))
                        }
                    } catch (e: Throwable) {
                        finish(Result.failure(e))
                    }
                }

                // อ่านความสูง แล้ว capture
                fun readHeight(wv: WebView) {
                    // เช็กว่า Sarabun โหลดสำเร็จไหม (400 กับ 700) — ไม่งั้นอาจ fallback ไป font ระบบเงียบ ๆ
                    wv.evaluateJavascript("document.fonts.check('400 22px Sarabun')+'/'+document.fonts.check('700 22px Sarabun')") { f ->
                        if (f != null && f.contains("false")) {
                            Timber.w("[HtmlRasterizer] Sarabun check(400/700)=$f — text อาจหาย/ใช้ font ระบบ")
                        }
                    }
                    wv.evaluateJavascript("Math.ceil(Math.max(document.body.scrollHeight,document.body.getBoundingClientRect().height))") { js ->
                        val h = js?.trim()?.toDoubleOrNull()?.toInt() ?: 0
                        if (h <= 0) finish(Result.failure(IllegalStateException("raster: page height = $js")))
                        else capture(wv, widthPx, h)
                    }
                }

                // poll `window.__fontsReady` ทุก 100ms จน Sarabun พร้อม
                // (poll สูงสุด 3s แล้ว fail → fallback text ก่อนถึง TIMEOUT_MS)
                val FONT_POLL_INTERVAL_MS = 100L
                // The first poll runs without delay, then up to 30 more at 100ms steps. The
                // failure branch is reached when fontWaited hits 3000, about 3s after
                // onPageFinished.
                val FONT_POLL_MAX_MS = 3_000L
                var fontWaited = 0L
                fun pollFonts(wv: WebView) {
                    wv.evaluateJavascript("window.__fontsReady") { ok ->
                        if (done) return@evaluateJavascript
                        when {
                            ok == "true" -> readHeight(wv) // Sarabun พร้อม (400 + 700 โหลดแล้ว)
                            // หมด budget → fail แล้ว fallback text
                            fontWaited >= FONT_POLL_MAX_MS -> {
                                finish(Result.failure(IllegalStateException("raster: Sarabun ยังไม่พร้อมหลัง 3000ms — fallback text")))
                            }
                            else -> {
                                fontWaited += FONT_POLL_INTERVAL_MS
                                main.postDelayed({ if (!done) pollFonts(wv) }, FONT_POLL_INTERVAL_MS)
                            }
                        }
                    }
                }

                main.post {
                    // The guard keeps a second onPageFinished from resetting __fontsReady to
                    // false. Because of the catch, __fontsReady still becomes true when a font load
                    // fails. In that case polling proceeds to readHeight, where only the check()
                    // warning reveals the failure.
                    val kickFonts = "(function(){if(window.__fontsReady!==undefined)return;" +
                        "window.__fontsReady=false;" +
                        "Promise.all([" +
                        "document.fonts.load('400 22px Sarabun')," +
                        "document.fonts.load('700 22px Sarabun')])" +
                        ".catch(function(){})" +
                        ".then(function(){requestAnimationFrame(function(){window.__fontsReady=true;});});" +
                        "})()"
                    try {
                        val wv = WebView(context.applicationContext)
                        webView = wv
                        // Software layer so that view.draw() into the Bitmap-backed Canvas below
                        // produces the content.
                        wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null) // render ผ่าน software Canvas
                        wv.settings.javaScriptEnabled = true
                        // ให้โหลดไฟล์จาก file:///android_asset/ ได้
                        wv.settings.allowFileAccess = true
                        // Zoom and text size are pinned so that CSS pixels map to bitmap pixels.
                        // This stops the user's system font-size setting from changing line
                        // wrapping or height.
                        wv.setInitialScale(100)
                        wv.settings.textZoom = 100
                        wv.settings.useWideViewPort = false
                        wv.setBackgroundColor(Color.WHITE)
                        // kick font preload ก่อนวัด เพื่อกันภาพออกมาใช้ font fallback
                        // สคริปต์รอ rAF หลังโหลด font ก่อนตั้ง __fontsReady → ฝั่งนี้ polling รอ
                        wv.webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String?) {
                                if (done) return
                                view.evaluateJavascript(kickFonts, null)
                                pollFonts(view)
                            }
                        }
                        // วัด dummy ก่อน เพื่อให้ view มีขนาด (กว้างพอดี ความสูง 1px)
                        wv.measure(
                            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY),
                        )
                        // The width is fixed to widthPx before loading, so scrollHeight is
                        // measured at the final print width.
                        wv.layout(0, 0, widthPx, 1)
                        // base URL "file:///android_asset/" → url(...) แบบสัมพัทธ์ resolve กับ asset folder
                        wv.loadDataWithBaseURL(
                            "file:///android_asset/",
                            html,
                            "text/html",
                            "utf-8",
                            null,
                        )
                    } catch (e: Throwable) {
                        finish(Result.failure(e))
                    }

                    // withTimeout's cancellation arrives here. The WebView is then destroyed
                    // through finish() even if no JS callback ever fires.
                    cont.invokeOnCancellation {
                        // cancel อาจมาจาก thread อื่น — WebView ต้องจัดการบน main thread
                        main.post {
                            finish(Result.failure(InterruptedException("raster cancelled")))
                        }
                    }
                }
            }
        }

    /**
     * render HTML สั้น ๆ หนึ่งครั้ง ให้ WebView + font Sarabun อุ่นไว้ก่อน (กันพิมพ์ใบแรกช้า)
     */
    suspend fun prewarm(context: Context) {
        try {
            // Without font CSS there is nothing to warm, so prewarm returns silently.
            val css = HtmlReceiptBuilder.fontFaceCss ?: return
            val simpleHtml = """<!doctype html><html><head><meta charset="utf-8"><style>$css""" +
                "body{font-family:'Sarabun';}</style></head><body><div>วอร์ม</div>" +
                "<div style=\"font-weight:700\">ฟอนต์</div></body></html>"
            // The bitmap only serves to warm WebView and the fonts, so it is freed immediately.
            render(context, simpleHtml, widthPx = 384).recycle()
            Timber.i("[HtmlRasterizer] font prewarm OK")
        } catch (e: Throwable) {
            // Any failure is only logged, so prewarm never throws to its caller.
            Timber.w("[HtmlRasterizer] font prewarm ล้มเหลว (${e.message}) — ใบแรกอาจช้ากว่าปกติ")
        }
    }

    /**
     * ตรวจว่า bitmap แทบขาวทั้งหมดไหม — สุ่มทุก 4 พิกเซล นับจุดมืด
     * ถ้าเกิน 50 จุดถือว่ามีเนื้อหา
     */
    internal fun isEffectivelyBlank(bmp: Bitmap): Boolean {
        // Reads one pixel in every 4x4 block. A 384x1000 bitmap gives 96x250 = 24,000 samples.
        val sampleStep = 4
        var dark = 0
        val threshold = 200 // luminance ต่ำกว่านี้นับเป็นจุดมืด
        val minDarkSamples = 50
        var y = 0
        while (y < bmp.height) {
            var x = 0
            while (x < bmp.width) {
                val p = bmp.getPixel(x, y)
                // Integer BT.601 luma with alpha ignored. White (255,255,255) gives 255. Mid-gray
                // (128,128,128) gives 128, which counts as dark.
                val lum = ((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                if (lum < threshold) {
                    // Returns as soon as the 51st dark sample is seen, so pages with content stop
                    // scanning early.
                    dark++
                    if (dark > minDarkSamples) return false
                }
                x += sampleStep
            }
            y += sampleStep
        }
        return true
    }
}
