package com.garmenix.printer.agent.poller

/**
 * Every field without a default must appear in the JSON; agent_name and store_id may be omitted.
 */
@kotlinx.serialization.Serializable
data class ClaimResponse(
    val ok: Boolean,
    val uuid: String,
    @kotlinx.serialization.SerialName("api_token") val apiToken: String,
    @kotlinx.serialization.SerialName("is_approved") val isApproved: Boolean,
    @kotlinx.serialization.SerialName("server_url") val serverUrl: String,
    @kotlinx.serialization.SerialName("agent_name") val agentName: String? = null,
    @kotlinx.serialization.SerialName("store_id") val storeId: Long? = null,
)
