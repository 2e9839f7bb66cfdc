/*
 * Serializable heartbeat reply holding an ok flag, the server time as text and a printers revision
 * number.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val ok: Boolean,
    @SerialName("server_time") val serverTime: String,
    @SerialName("printers_rev") val printersRev: Long,
)
