package com.garmenix.printer.agent.escpos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * LRU-cached HTTP downloader for ESC/POS logo images.
 *
 * Entries are keyed on URL + target width so different paper widths can each
 * store the correctly-sized raster for the same source. Entries expire after
 * [TTL_MS], and at most [MAX_ENTRIES] are kept in memory.
 */
object ImageCache {

    private const val MAX_ENTRIES = 10
    private const val TTL_MS = 30 * 60 * 1000L // 30 minutes
    private const val DOWNLOAD_TIMEOUT_MS = 2_500
    private const val MAX_HEIGHT_DOTS = 320 // clamp pathological images

    private data class Entry(val raster: RasterLogo, val createdAt: Long)

    // LRU via access-order LinkedHashMap.
    private val cache = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        /**
         * This runs after every put. When an 11th entry arrives, the least recently accessed one
         * is evicted.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>): Boolean =
            size > MAX_ENTRIES
    }

    /**
     * Returns (or downloads and caches) a raster sized for [targetWidth].
     *
     * @param url   HTTP(S) URL to a logo image.
     * @param targetWidth Target raster width in dots; rounded up to a multiple of 8.
     * @throws IOException on network failures. A non-2xx response or an
     *         undecodable image raises [IllegalStateException].
     */
    @Synchronized
    @Throws(IOException::class)
    fun getOrLoad(url: String, targetWidth: Int): RasterLogo {
        // Round the width up to a multiple of 8 to match the ESC/POS raster format.
        val width = (targetWidth + 7) / 8 * 8
        // The key uses the rounded width, so requests for 380 and 384 dots share the entry
        // "url|384".
        val key = "$url|$width"
        val now = System.currentTimeMillis()

        // In an access-order map this lookup also marks the entry most recently used. An expired
        // entry is dropped so it is downloaded again.
        cache[key]?.let { e ->
            if (now - e.createdAt < TTL_MS) return e.raster
            cache.remove(key)
        }

        // This runs inside the synchronized method, so other callers wait for the network. Each
        // timeout can take up to 2.5 s.
        val raster = download(url, width)
        // The timestamp is taken before the download, so the TTL also counts the download time. A
        // failed download throws before this line and caches nothing.
        cache[key] = Entry(raster, now)
        return raster
    }

    /** Drop all cached rasters. */
    @Synchronized
    fun clear() {
        cache.clear()
    }

    private fun download(url: String, widthDots: Int): RasterLogo {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = DOWNLOAD_TIMEOUT_MS
            readTimeout = DOWNLOAD_TIMEOUT_MS
            instanceFollowRedirects = true
            requestMethod = "GET"
        }
        val bytes = try {
            // A non-2xx status throws IllegalStateException, not IOException.
            if (conn.responseCode !in 200..299) {
                error("HTTP ${conn.responseCode}")
            }
            conn.inputStream.use { it.readBytes() }
        } finally {
            // The connection is released on both success and error.
            conn.disconnect()
        }

        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("BitmapFactory returned null for $url")

        return try {
            bitmapToRaster(decoded, widthDots)
        } finally {
            // The decoded bitmap is recycled even if the conversion throws.
            if (!decoded.isRecycled) decoded.recycle()
        }
    }

    /**
     * Converts an arbitrary Android Bitmap to a 1-bit ESC/POS raster buffer.
     *
     * Steps:
     * 1. Scale so the width becomes [widthDots] while preserving aspect ratio;
     *    the height is clamped to 1..[MAX_HEIGHT_DOTS].
     * 2. Composite onto white background so alpha doesn't turn to black.
     * 3. Convert each pixel to luminance → threshold at 180
     *    (lower = more black).
     * 4. Pack MSB-first into bytes, per ESC/POS GS v 0 spec.
     */
    private fun bitmapToRaster(source: Bitmap, widthDots: Int): RasterLogo {
        val scale = widthDots.toFloat() / source.width.toFloat()
        // For example, a 600x200 source at 384 dots gives a scale of 0.64 and a height of 128. A
        // 100x1000 source gives 3840, which is clamped to 320, so the aspect ratio is distorted. A
        // height that truncates to 0 becomes 1.
        val targetHeight = (source.height * scale).toInt().coerceIn(1, MAX_HEIGHT_DOTS)

        val scaled = if (source.width != widthDots || source.height != targetHeight) {
            Bitmap.createScaledBitmap(source, widthDots, targetHeight, true)
        } else source

        // Composite onto white so partial alpha pixels don't turn dark.
        val composited = Bitmap.createBitmap(widthDots, targetHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(composited)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(scaled, 0f, 0f, null)

            val bytesPerLine = widthDots / 8
            val raw = ByteArray(bytesPerLine * targetHeight)
            val threshold = 180

            for (y in 0 until targetHeight) {
                for (x in 0 until widthDots) {
                    val pixel = composited.getPixel(x, y)
                    val r = Color.red(pixel)
                    val g = Color.green(pixel)
                    val b = Color.blue(pixel)
                    val a = Color.alpha(pixel)
                    // Luminance (NTSC weights); nearly transparent pixels stay white.
                    val lum = (r * 299 + g * 587 + b * 114) / 1000
                    val isBlack = a > 32 && lum < threshold
                    if (isBlack) {
                        val idx = y * bytesPerLine + x / 8
                        // For example, x=10 sets the byte at y*bytesPerLine+1 with mask 0x80 shr 2
                        // = 0x20.
                        raw[idx] = (raw[idx].toInt() or (0x80 shr (x % 8))).toByte()
                    }
                }
            }
            return RasterLogo(widthDots, targetHeight, raw)
        } finally {
            // The caller recycles source, so only a separate scaled copy is recycled here.
            if (scaled !== source && !scaled.isRecycled) scaled.recycle()
            if (!composited.isRecycled) composited.recycle()
        }
    }
}
