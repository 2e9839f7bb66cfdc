/*
 * Serializable heartbeat payload: LAN address, queue depths overall and per lane, version and
 * printers.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequest(
    @SerialName("lan_ip") val lanIp: String?,
    @SerialName("lan_port") val lanPort: Int,
    @SerialName("queue_depth") val queueDepth: Int,
    @SerialName("lane_depths") val laneDepths: Map<String, Int>,
    val version: String,
    val printers: List<HeartbeatPrinter>,
)
