package com.garmenix.printer.agent.printer

import android.os.Build

/**
 * Paper-width guesses ("58" or "80" mm) for printers the agent registers itself.
 */
object PaperWidthGuess {

    /** Sunmi/iMin handhelds (V1, V2, P2, M2, ...) carry a 58 mm head; desktop terminals 80 mm. */
    private val HANDHELD_58 = Regex("^(V\\d|P\\d|M2)", RegexOption.IGNORE_CASE)

    /** Paper width of this device's built-in printer, from its model name. */
    fun builtinPaperWidth(): String {
        val model = Build.MODEL.orEmpty().trim()
        return if (model.contains("58") || HANDHELD_58.containsMatchIn(model)) "58" else "80"
    }

    /** True for the names a built-in printer shows (Sunmi "InnerPrinter", iMin, "inner printer"). */
    fun isBuiltinName(name: String?): Boolean {
        val n = name?.lowercase()?.replace(" ", "") ?: return false
        return n.contains("innerprinter") || n.contains("sunmi") || n.contains("imin")
    }

    /** "58" or "80" when the model name says so, else null. */
    fun guessFromName(name: String?): String? {
        val n = name ?: return null
        return when {
            n.contains("58") -> "58"
            n.contains("80") -> "80"
            else -> null
        }
    }
}
