package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Agent registration response.
 *
 * Keys come back snake-case, so we map them explicitly.
 */
@Serializable
data class RegisterResponse(
    val uuid: String,
    @SerialName("api_token") val apiToken: String,
    @SerialName("is_approved") val isApproved: Boolean,
    val message: String? = null,
)
