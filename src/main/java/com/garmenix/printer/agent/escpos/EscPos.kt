package com.garmenix.printer.agent.escpos

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.Locale

/**
 * ESC/POS raw byte builder. Emits a ByteArray to send over a socket / BT / USB.
 *
 * Text is encoded in the charset named by `encoding` (UTF-8 if it cannot be
 * resolved). For single-byte encodings, characters missing from CP874 are mapped
 * to ASCII equivalents before encoding.
 */
class EscPos @JvmOverloads constructor(
    /** Charset for TEXT bytes. */
    encoding: String = "CP874"
) {
    private val buf = ByteArrayOutputStream(2048)
    private val charset: Charset = resolveCharset(encoding)

    /** UTF-8 needs no CP874 mapping (bytes go through natively); CP874 downgrades. */
    private val multiByte: Boolean =
        encoding.trim().lowercase(Locale.ROOT) in setOf("utf-8", "utf8")

    /** Code page from the last codePage(); re-sent before each text() (-1 = none). */
    private var activeCodepage: Int = -1

    enum class Align { LEFT, CENTER, RIGHT }

    /** ESC @ initialize + ESC t 32 (CP874) for Thai text mode. */
    fun init(): EscPos {
        buf.write(byteArrayOf(0x1B, 0x40))           // ESC @  initialize
        if (multiByte) {
            // Multi-byte Thai: FS . → enter TH mode; FS C 17 → Thai code page
            buf.write(byteArrayOf(0x1C, 0x2E))       // FS .  enter/cancel TH mode
            buf.write(byteArrayOf(0x1C, 0x43, 0x11)) // FS C 17 Thai code page
        } else {
            buf.write(byteArrayOf(0x1B, 0x74, 32))   // ESC t 32 → CP874
        }
        // UTF-8: no codepage mapping needed — the bytes go to the printer unchanged.
        return this
    }

    /** Raw passthrough. */
    fun raw(b: ByteArray): EscPos { buf.write(b); return this }

    /** ESC d n — feed n lines. */
    fun feed(lines: Int = 1): EscPos {
        buf.write(byteArrayOf(0x1B, 0x64, lines.toByte()))
        return this
    }

    fun lf(): EscPos { buf.write(0x0A); return this }

    /** GS $ nL nH — absolute horizontal position. */
    fun absPos(dots: Int): EscPos {
        val d = dots.coerceIn(0, 65535)
        buf.write(byteArrayOf(0x1D, 0x24, (d and 0xFF).toByte(), ((d shr 8) and 0xFF).toByte()))
        return this
    }

    /** Emit text in the configured charset, re-selecting the active code page first. */
    fun text(s: String): EscPos {
        if (activeCodepage >= 0) buf.write(byteArrayOf(0x1B, 0x74, activeCodepage.toByte()))
        // CP874 cannot encode `—`, arrows, smart quotes etc. → Windows-874 downgrades
        // them to "?" on the wire. Map to ASCII equivalents up front. Thai chars ARE
        // in CP874, so they pass through untouched. (UTF-8 handles these natively,
        // so skip for multi-byte.)
        val safe = if (multiByte) s else cp874Safe(s)
        buf.write(safe.toByteArray(charset))
        return this
    }

    /** Text followed by a line feed. */
    fun line(s: String = ""): EscPos { text(s); lf(); return this }

    /** Replace chars absent from CP874 with safe ASCII (avoids "?" mojibake). */
    private fun cp874Safe(s: String): String {
        if (s.isEmpty()) return s
        val out = StringBuilder(s.length)
        for (ch in s) {
            when (ch) {
                '—', '–', '‒', '―', '·' -> out.append('-')        // dashes, middle dot
                '→' -> out.append("->")
                '⇒' -> out.append("=>")
                '★', '☆', '•' -> out.append('*')
                '≈', '≅' -> out.append('~')
                '“', '”' -> out.append('"')
                '‘', '’' -> out.append('\'')
                '…' -> out.append("...")
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /** ESC E n — emphasized (bold) on/off. */
    fun bold(on: Boolean): EscPos {
        val mode = if (on) 1 else 0
        buf.write(byteArrayOf(0x1B, 0x45, mode.toByte()))
        return this
    }

    /** ESC - n — underline on/off. */
    fun underline(on: Boolean): EscPos {
        val mode = if (on) 1 else 0
        buf.write(byteArrayOf(0x1B, 0x2D, mode.toByte()))
        return this
    }

    /** GS B n — white/black reverse on/off. */
    fun invert(on: Boolean): EscPos {
        val mode = if (on) 1 else 0
        buf.write(byteArrayOf(0x1D, 0x42, mode.toByte()))
        return this
    }

    /** ESC a n — justification (0 left, 1 center, 2 right). */
    fun align(a: Align): EscPos {
        buf.write(byteArrayOf(0x1B, 0x61, when (a) {
            Align.LEFT -> 0
            Align.CENTER -> 1
            Align.RIGHT -> 2
        }.toByte()))
        return this
    }

    /** GS ! n — character size: width in high nibble, height in low nibble, each 1..8. */
    fun size(w: Int = 1, h: Int = 1): EscPos {
        val wb = w.coerceIn(1, 8) - 1
        val hb = h.coerceIn(1, 8) - 1
        val mode = (wb shl 4) or hb
        buf.write(byteArrayOf(0x1D, 0x21, mode.toByte()))
        return this
    }

    /**
     * ESC t n — select character code table. Ignored for multi-byte encodings;
     * otherwise remembered so text() re-selects it.
     */
    fun codePage(n: Int): EscPos {
        if (multiByte) return this  // UTF-8 + TH mode handles codepage internally
        activeCodepage = n.coerceIn(0, 255)
        buf.write(byteArrayOf(0x1B, 0x74, n.toByte()))
        return this
    }

    /** ESC i (full) / ESC m (partial) — paper cut. */
    fun cut(partial: Boolean = false): EscPos {
        buf.write(if (partial) byteArrayOf(0x1B, 0x6D) else byteArrayOf(0x1B, 0x69))
        return this
    }

    /** ESC p m t1 t2 — cash drawer kick pulse. */
    fun drawer(): EscPos {
        buf.write(byteArrayOf(0x1B, 0x70, 0x00, 0x78, 0xF0.toByte()))
        return this
    }

    /**
     * Print a QR code natively via GS ( k.
     *
     * Sequence:
     *   1. GS ( k 04 00 31 41 32 00   → model (2 = QR Code 2)
     *   2. GS ( k 03 00 31 43 [1..16] → module size
     *   3. GS ( k 03 00 31 45 [48..51] → error correction level
     *   4. GS ( k [len_lo] [len_hi] 31 50 30 <data> → store symbol
     *   5. GS ( k 03 00 31 51 30      → print symbol
     *
     * `payload` is encoded as UTF-8.
     */
    fun nativeQr(payload: String, dotSize: Int = 6, errorCorrection: Int = 49): EscPos {
        // Setup
        write(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00) // model 2
        write(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, dotSize.coerceIn(1, 16))
        write(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, errorCorrection)
        // Store data
        val data = payload.toByteArray(Charsets.UTF_8)
        val total = data.size + 3
        write(0x1D, 0x28, 0x6B, total and 0xFF, (total shr 8) and 0xFF, 0x31, 0x50, 0x30)
        buf.write(data)
        // Print
        write(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)
        return this
    }

    /**
     * Print a barcode. GS H (HRI position) → GS f font → GS h height → GS w width
     * → GS k m n (explicit length; CODE128 = 73 is the default). Modes covered:
     * CODE128, UPC-A, UPC-E, EAN13, EAN8, CODE39, ITF, CODABAR, CODE93.
     */
    fun barcode(type: String, value: String, height: Int = 80, width: Int = 2, hri: String = "below"): EscPos {
        if (value.isEmpty()) return this
        val code: Int = when (type.uppercase()) {
            "UPC-A", "UPCA", "UPC_A" -> 65
            "UPC-E", "UPCE", "UPC_E" -> 66
            "EAN13", "EAN-13", "JAN13" -> 67
            "EAN8", "EAN-8", "JAN8" -> 68
            "CODE39" -> 69
            "ITF", "I25", "I2OF5" -> 70
            "CODABAR", "NW7" -> 71
            "CODE93" -> 72
            "CODE128" -> 73
            else -> 73
        }
        val payload = when {
            code == 73 && !value.startsWith("{") -> ("{B" + value).toByteArray(Charsets.US_ASCII)
            else -> value.toByteArray(Charsets.US_ASCII)
        }
        if (payload.size > 255) return this
        val mode = when (hri.lowercase()) {
            "above" -> 1
            "below" -> 2
            "both" -> 3
            else -> 0
        }
        write(0x1D, 0x48, mode)
        write(0x1D, 0x66, 0)
        write(0x1D, 0x68, height.coerceIn(1, 255))
        write(0x1D, 0x77, width.coerceIn(2, 6))
        write(0x1D, 0x6B, code, payload.size)
        buf.write(payload)
        return this
    }

    /**
     * GS v 0 — print a monochrome raster bitmap (MSB = leftmost dot; widthDots
     * should be a multiple of 8).
     */
    fun raster(widthDots: Int, heightDots: Int, rowBytes: ByteArray): EscPos {
        val xl = widthDots / 8
        write(0x1D, 0x76, 0x30, 0x00, xl and 0xFF, xl shr 8, heightDots and 0xFF, heightDots shr 8)
        buf.write(rowBytes)
        return this
    }

    fun build(): ByteArray = buf.toByteArray()

    private fun write(vararg bytes: Int) {
        for (b in bytes) buf.write(b)
    }

    // Unknown or illegal (e.g. empty) charset names fall back to UTF-8.
    private fun resolveCharset(name: String): Charset = try {
        Charset.forName(name)
    } catch (e: IllegalArgumentException) {
        Charsets.UTF_8
    }
}
