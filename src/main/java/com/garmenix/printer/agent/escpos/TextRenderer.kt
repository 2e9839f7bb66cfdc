package com.garmenix.printer.agent.escpos

/**
 * Visual-width aware text helpers for ESC/POS output.
 *
 * Thai combining marks (U+0E31 mai han-akat, U+0E34-U+0E3A upper/lower vowels,
 * U+0E47-U+0E4E tone marks) take no visual width, so column math counts them as
 * zero instead of using `String.length`.
 *
 * Also handles wide CJK/Thai/fullwidth ranges that take double width.
 */
object TextRenderer {

    // Codepoint ranges (inclusive) that are "combining" — they carry no width.
    private val COMBINING_RANGES = listOf(
        0xE31 to 0xE31,   // mai han-akat
        0xE34 to 0xE3A,   // upper + lower vowels
        0xE47 to 0xE4E,   // tone marks & related
    )

    /**
     * Calculates the number of horizontal dots the string will consume on paper.
     * Combining marks count as zero, wide glyphs as [wideDot], everything else as [asciiDot].
     */
    fun widthDots(s: String, asciiDot: Int, wideDot: Int): Int {
        var dotsCount = 0
        for (ch in s) {
            // Same ordering as charWidth: a Thai combining mark is skipped before the wide test
            // could give it wideDot. Widths are counted per UTF-16 unit, so a surrogate pair
            // counts twice.
            if (isCombiningThai(ch.code)) continue
            dotsCount += if (isWideGlyph(ch.code)) wideDot else asciiDot
        }
        return dotsCount
    }

    fun visualWidth(s: String, wide: Boolean = false): Int {
        var w = 0
        for (ch in s) {
            w += charWidth(ch, wide)
        }
        return w
    }

    private fun charWidth(ch: Char, wide: Boolean): Int {
        // Combining marks must be checked before the wide test: they also fall inside the Thai
        // block that isWideGlyph treats as wide, so the order keeps them at zero width.
        if (isCombiningThai(ch.code)) return 0
        if (wide && isWideGlyph(ch.code)) return 2
        return 1
    }

    private fun isCombiningThai(code: Int): Boolean {
        val ints = ArrayList<Int>()
        for (range in COMBINING_RANGES) {
            ints.addAll((range.first..range.second).toList())
        }
        return ints.contains(code)
    }

    private fun isWideGlyph(code: Int): Boolean {
        // Thai, CJK, fullwidth forms — take 2 columns.
        return when (code) {
            in 0x0E00..0x0E7F -> true       // Thai block
            in 0x1100..0x11FF -> true       // Hangul jamo
            in 0x3000..0x9FFF -> true       // CJK
            in 0xAC00..0xD7A3 -> true       // Hangul syllables
            in 0xF900..0xFAFF -> true       // CJK compat
            in 0xFF00..0xFF60 -> true       // Fullwidth forms
            in 0xFFE0..0xFFE6 -> true       // Fullwidth symbols
            else -> false
        }
    }

    enum class Align { LEFT, CENTER, RIGHT }

    data class Column(val text: String, val width: Int, val align: Align = Align.LEFT)

    fun pad(s: String, width: Int, wide: Boolean = false): String {
        val w = visualWidth(s, wide)
        /**
         * When the text exactly fills the width, truncate returns it unchanged and no padding is
         * added.
         */
        if (w >= width) return truncate(s, width, wide)
        return s + " ".repeat(width - w)
    }

    fun padLeft(s: String, width: Int, wide: Boolean = false): String {
        val w = visualWidth(s, wide)
        if (w >= width) return truncate(s, width, wide)
        return " ".repeat(width - w) + s
    }

    /** Render a row where each column has a fixed visual width (Thai-aware). */
    fun row(cols: List<Column>, wide: Boolean = false): String {
        val sb = StringBuilder()
        for (col in cols) {
            when (col.align) {
                Align.LEFT -> sb.append(pad(col.text, col.width, wide))
                Align.RIGHT -> sb.append(padLeft(col.text, col.width, wide))
                Align.CENTER -> {
                    // Coercing keeps both paddings non-negative when the text overflows. Example:
                    // width 10 and visual width 3 give 3 spaces on the left and 4 on the right.
                    val vw = visualWidth(col.text, wide).coerceAtMost(col.width)
                    val lp = (col.width - vw) / 2
                    val rp = col.width - vw - lp
                    sb.append(" ".repeat(lp))
                    sb.append(truncate(col.text, col.width, wide))
                    sb.append(" ".repeat(rp))
                }
            }
        }
        return sb.toString()
    }

    /** Word-wrap respecting visual width. */
    fun wrap(s: String, width: Int, wide: Boolean = false): List<String> {
        if (visualWidth(s, wide) <= width) return listOf(s)
        val out = mutableListOf<String>()
        val words = s.split(' ')
        val line = StringBuilder()
        for (word in words) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (visualWidth(candidate, wide) > width) {
                if (line.isNotEmpty()) {
                    out += line.toString(); line.setLength(0)
                }
                // A word longer than a full line is split into chunks of at most width columns,
                // each on its own line. The next word always starts a fresh line.
                if (visualWidth(word, wide) > width) {
                    var i = 0
                    while (i < word.length) {
                        val cut = takeColumns(word.substring(i), width, wide)
                        // An empty cut means the next character alone is wider than width, for
                        // example a wide glyph with width 1. Breaking here drops the rest of the
                        // word instead of looping forever.
                        if (cut.isEmpty()) break
                        out += cut
                        i += cut.length
                    }
                } else {
                    line.append(word)
                }
            } else {
                if (line.isNotEmpty()) line.append(' ')
                line.append(word)
            }
        }
        if (line.isNotEmpty()) out += line.toString()
        return out
    }

    private fun truncate(s: String, width: Int, wide: Boolean = false): String {
        if (visualWidth(s, wide) <= width) return s
        return takeColumns(s, width, wide)
    }

    private fun takeColumns(s: String, width: Int, wide: Boolean = false): String {
        val sb = StringBuilder()
        var col = 0
        for (ch in s) {
            val delta = charWidth(ch, wide)
            // A zero-width mark after a full line still fits, so it stays attached to its base
            // character.
            if (col + delta > width) break
            sb.append(ch)
            col += delta
        }
        return sb.toString()
    }
}
