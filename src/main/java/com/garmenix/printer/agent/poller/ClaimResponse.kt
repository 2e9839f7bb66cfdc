/*
 * Holds a decoded JSON response, mapping its snake_case keys onto camelCase properties through
 * SerialName.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only agentName and storeId have defaults, so only those keys may be missing from the JSON.
 */
@Serializable
data class ClaimResponse(
    val ok: Boolean,
    val uuid: String,
    @SerialName("api_token") val apiToken: String,
    @SerialName("is_approved") val isApproved: Boolean,
    @SerialName("server_url") val serverUrl: String,
    @SerialName("agent_name") val agentName: String? = null,
    @SerialName("store_id") val storeId: Long? = null,
)
