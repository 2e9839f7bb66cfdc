package com.garmenix.printer.agent.config

/**
 * Global agent config, updated from remote.
 *
 * Default ไทย = CP874 (21)
 */
object AgentGlobalConfig {
    /** CP874 Thai (ESC/POS t=21) — default ของระบบ */
    @Volatile internal var defaultThaiCodepage: Int = 21
    fun getDefaultThaiCodepage(): Int = defaultThaiCodepage

    /** Laravel backend base URL (ไม่มี '/' ท้าย) */
    @Volatile var laravelBaseUrl: String = ""

    /**
     * Null or out-of-range values (outside 0..255, one byte) are ignored, keeping the previous
     * codepage.
     */
    fun updateFromRemote(defaultThaiCodepage: Int?) {
        if (defaultThaiCodepage != null && defaultThaiCodepage in 0..255) {
            this.defaultThaiCodepage = defaultThaiCodepage
        }
    }

    /**
     * Null or blank is ignored; trailing slashes are stripped, so "a/b//" becomes "a/b".
     */
    fun updateBaseUrl(url: String?) {
        if (!url.isNullOrBlank()) laravelBaseUrl = url.trimEnd('/')
    }
}
