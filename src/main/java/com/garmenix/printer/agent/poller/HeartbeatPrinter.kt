/*
 * Holds one printer's status fields for kotlinx.serialization; uuid, lastSeen and error may be
 * null, and lastSeen is read and written as last_seen.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatPrinter(
    val uuid: String?,
    val id: String,
    val status: String,
    @SerialName("last_seen") val lastSeen: String?,
    val breaker: String,
    val error: String?,
)
