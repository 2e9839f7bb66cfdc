/*
 * Appends latest-version query parameters to a caller-supplied URL builder, using the values fixed
 * at construction.
 */
package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.BuildConfig
import io.ktor.http.URLBuilder

internal class LatestVersionQuery(
    private val platform: String,
    private val currentVersion: String,
    private val appKey: String,
) {
    operator fun invoke(b: URLBuilder) {
        b.parameters.append("platform", platform)
        b.parameters.append("current", currentVersion)
        b.parameters.append("current_version_code", BuildConfig.VERSION_CODE.toString())
        // For appKey printer_agent, neither app_key nor channel is sent. Any other key adds both,
        // with channel always set to stable.
        if (appKey != "printer_agent") {
            b.parameters.append("app_key", appKey)
            b.parameters.append("channel", "stable")
        }
    }
}
