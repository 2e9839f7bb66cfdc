package com.garmenix.printer.agent.escpos

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Encodes an Android Bitmap as ESC/POS GS v 0 (raster image) commands.
 *
 * Output:
 *   For each band in the image (1 band = up to [BAND_ROWS] rows):
 *     1D 76 30 m xL xH yL yH <bitmap data>
 *   Bands without any black pixel are replaced by ESC J n paper feeds
 *   of the same height.
 *
 * The bitmap is binarized: any pixel whose luminance is below [THRESHOLD]
 * is printed black.
 */
object RasterEncoder {

    private const val THRESHOLD = 170 // 0..255 — lower = darker cut-off
    private const val BAND_ROWS = 128

    /** Width MUST be a multiple of 8. */
    @Throws(IOException::class)
    fun encode(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        // A bad width raises IllegalArgumentException.
        require(w % 8 == 0) { "raster width must be divisible by 8 (got $w)" }

        // The width is sent as a little-endian count of bytes per row. For example, 384 dots is 48
        // bytes, giving xL=0x30 and xH=0.
        val xL = (w / 8) and 0xFF
        val xH = ((w / 8) shr 8) and 0xFF

        // Read pixels into a flat IntArray once — faster than getPixel
        // inside the per-pixel loop.
        val pixels = IntArray(w * h).also {
            bitmap.getPixels(it, 0, w, 0, 0, w, h)
        }

        val bytesPerLine = w / 8
        val raw = ByteArray(bytesPerLine * h)

        for (y in 0 until h) {
            val rowOff = y * w
            val rawOff = y * bytesPerLine
            for (x in 0 until w) {
                val color = pixels[rowOff + x]
                // Blended over white paper by alpha, so a transparent pixel prints blank.
                val a = (color ushr 24) and 0xFF
                val r = ((color shr 16) and 0xFF) * a / 255 + 255 - a
                val g = ((color shr 8) and 0xFF) * a / 255 + 255 - a
                val b = (color and 0xFF) * a / 255 + 255 - a
                // Luminance — basic Y' = 0.299 R + 0.587 G + 0.114 B, integer math.
                val lum = (r * 299 + g * 587 + b * 114) / 1000
                if (lum < THRESHOLD) {
                    // MSB first.
                    val bit = 0x80 ushr (x and 7)
                    raw[rawOff + (x shr 3)] = (raw[rawOff + (x shr 3)].toInt() or bit).toByte()
                }
            }
        }

        // Pack bands into an output stream. Each band:
        //   1D 76 30 00 xL xH bandH(lo) bandH(hi) <rows>
        val out = ByteArrayOutputStream(raw.size + 64)
        var y = 0
        while (y < h) {
            // The last band may be shorter. For example, h=300 gives bands of 128, 128 and 44
            // rows.
            val rows = minOf(BAND_ROWS, h - y)
            val start = y * bytesPerLine
            val end = start + rows * bytesPerLine

            var hasInk = false
            for (i in start until end) {
                if (raw[i] != 0.toByte()) {
                    hasInk = true
                    break
                }
            }

            if (hasInk) {
                // yH is always 0 because a band has at most 128 rows.
                val yL = rows and 0xFF
                val yH = (rows shr 8) and 0xFF

                out.write(byteArrayOf(
                    0x1D, 0x76, 0x30, 0x00,          // GS v 0 m(normal)
                    xL.toByte(), xH.toByte(),         // x byte count
                    yL.toByte(), yH.toByte(),         // y line count
                ))
                out.write(raw, start, end - start)
            } else {
                // Blank band: ESC J n feeds instead of empty raster data.
                var feed = rows
                while (feed > 0) {
                    // ESC J takes a one-byte count, so longer feeds are split into chunks of at
                    // most 255.
                    val n = minOf(feed, 255)
                    out.write(byteArrayOf(0x1B, 0x4A, n.toByte()))
                    feed -= n
                }
            }
            y += rows
        }

        return out.toByteArray()
    }
}
