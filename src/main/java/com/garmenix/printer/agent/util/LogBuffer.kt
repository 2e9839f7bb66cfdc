package com.garmenix.printer.agent.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Timber tree planted by the application: keeps the last [MAX_LINES] log lines in memory
 * (time, priority, tag, message) for the logs screen, and still writes them to Logcat.
 */
object LogBuffer : Timber.DebugTree() {
    private const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        super.log(priority, tag, message, t)
        // Log.VERBOSE is 2 and Log.ASSERT is 7.
        val level = "VDIWEA".getOrElse(priority - 2) { '?' }
        synchronized(lines) {
            lines.addLast("${timeFormat.format(Date())} $level/${tag ?: "-"}: $message")
            if (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    /** Oldest first. */
    fun snapshot(): List<String> = synchronized(lines) { lines.toList() }

    fun clear() = synchronized(lines) { lines.clear() }
}
