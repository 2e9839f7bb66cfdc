package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response describing the latest available app version.
 */
@Serializable
data class LatestVersionResponse(
    val ok: Boolean,
    val platform: String? = null,
    val version: String? = null,
    @SerialName("version_code") val versionCode: Int? = null,
    @SerialName("download_url") val downloadUrl: String? = null,
    val sha256: String? = null,
    val mandatory: Boolean = false,
    @SerialName("release_notes") val releaseNotes: String? = null,
    @SerialName("released_at") val releasedAt: String? = null,
    @SerialName("min_supported_version") val minSupportedVersion: String? = null,
    @SerialName("is_newer") val isNewer: Boolean = false,
    val error: String? = null,
)
