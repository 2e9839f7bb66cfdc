package com.garmenix.printer.agent.data.identity

import android.content.Context
import com.garmenix.printer.agent.BuildConfig
import java.time.LocalTime

/**
 * Runtime settings (laravel host, poll tuning, enabled flag).
 * Backed by plain SharedPreferences.
 */
class ConfigStore(context: Context) {

    private val prefs = context.getSharedPreferences("garmenix_config", Context.MODE_PRIVATE)

    /** Printer-LAN Laravel base URL. */
    var laravelHost: String
        get() = prefs.getString(K_HOST, null).orEmpty()
        set(v) = prefs.edit().putString(K_HOST, v.trim().trimEnd('/')).apply()

    /** Shared bootstrap key. */
    var bootstrapKey: String
        get() = prefs.getString(K_BOOTSTRAP_KEY, null) ?: BuildConfig.DEFAULT_BOOTSTRAP_KEY
        set(v) = prefs.edit().putString(K_BOOTSTRAP_KEY, v).apply()

    /** Central base URL; falls back to [DEFAULT_CENTRAL_URL] when unset or blank. */
    var centralUrl: String
        get() = prefs.getString(K_CENTRAL, null).takeUnless { it.isNullOrBlank() } ?: DEFAULT_CENTRAL_URL
        set(v) = prefs.edit().putString(K_CENTRAL, v.trim().trimEnd('/')).apply()

    var pollIntervalMs: Long
        get() = prefs.getLong(K_POLL, 2_000L)
        set(v) = prefs.edit().putLong(K_POLL, v.coerceAtLeast(500)).apply()

    var timeoutMs: Long
        get() = prefs.getLong(K_TIMEOUT, 8_000L)
        set(v) = prefs.edit().putLong(K_TIMEOUT, v.coerceAtLeast(1_000)).apply()

    var pollerEnabled: Boolean
        get() = prefs.getBoolean(K_POLLER_ENABLED, true)
        set(v) = prefs.edit().putBoolean(K_POLLER_ENABLED, v).apply()

    var serverPort: Int
        get() = prefs.getInt(K_PORT, 3100)
        set(v) = prefs.edit().putInt(K_PORT, v).apply()

    /** Local HTTP server API key. */
    var serverApiKey: String
        get() = prefs.getString(K_SERVER_KEY, "YOUR_SERVER_API_KEY").orEmpty()
        set(v) = prefs.edit().putString(K_SERVER_KEY, v).apply()

    var retryCount: Int
        get() = prefs.getInt(K_RETRY, 3)
        set(v) = prefs.edit().putInt(K_RETRY, v).apply()

    var retryDelayMs: Long
        get() = prefs.getLong(K_RETRY_DELAY, 3_000L)
        set(v) = prefs.edit().putLong(K_RETRY_DELAY, v).apply()

    // ── OTA update policy ──

    /** Download new versions automatically (default yes). */
    var updateAutoDownload: Boolean
        get() = prefs.getBoolean(K_UPDATE_AUTO_DL, true)
        set(v) = prefs.edit().putBoolean(K_UPDATE_AUTO_DL, v).apply()

    /** Quiet window start/end hours (24h, local). Equal => window disabled, never quiet. */
    var updateQuietStartHour: Int
        get() = prefs.getInt(K_UPDATE_QUIET_START, 1)
        set(v) = prefs.edit().putInt(K_UPDATE_QUIET_START, v.coerceIn(0, 23)).apply()

    var updateQuietEndHour: Int
        get() = prefs.getInt(K_UPDATE_QUIET_END, 5)
        set(v) = prefs.edit().putInt(K_UPDATE_QUIET_END, v.coerceIn(0, 23)).apply()

    /** Allow a "New update available" prompt during business hours (default no). */
    var updatePromptDuringBusiness: Boolean
        get() = prefs.getBoolean(K_UPDATE_PROMPT_BIZ, false)
        set(v) = prefs.edit().putBoolean(K_UPDATE_PROMPT_BIZ, v).apply()

    /** Master printing toggle. Default true (on out of the box). */
    var printerEnabled: Boolean
        get() = prefs.getBoolean(K_PRINTER_ENABLED, true)
        set(v) = prefs.edit().putBoolean(K_PRINTER_ENABLED, v).apply()

    val isConfigured: Boolean get() = laravelHost.isNotBlank() && bootstrapKey.isNotBlank()

    /** True if `now` falls inside the quiet window (handles wrap-past-midnight). */
    fun isInQuietHours(now: LocalTime = LocalTime.now()): Boolean {
        val h = now.hour
        val start = updateQuietStartHour
        val end = updateQuietEndHour
        if (start == end) return false // disabled => never quiet
        return if (start < end) h in start until end else h >= start || h < end
    }

    /** Wipe everything. */
    fun wipe() = prefs.edit().clear().apply()

    companion object {
        /** Default central base URL. */
        const val DEFAULT_CENTRAL_URL = "https://central.example"
        private const val K_HOST = "laravel_host"
        private const val K_BOOTSTRAP_KEY = "bootstrap_key"
        private const val K_CENTRAL = "central_url"
        private const val K_POLL = "poll_interval"
        private const val K_TIMEOUT = "timeout"
        private const val K_POLLER_ENABLED = "poller_enabled"
        private const val K_PORT = "server_port"
        private const val K_SERVER_KEY = "server_api_key"
        private const val K_RETRY = "retry_count"
        private const val K_RETRY_DELAY = "retry_delay"
        private const val K_UPDATE_AUTO_DL = "update_auto_dl"
        private const val K_UPDATE_QUIET_START = "update_quiet_start"
        private const val K_UPDATE_QUIET_END = "update_quiet_end"
        private const val K_UPDATE_PROMPT_BIZ = "update_prompt_biz"
        private const val K_PRINTER_ENABLED = "printer_enabled"
    }
}
