/*
 * Serializable request whose uuid and LAN IP may be null, and whose platform, IP and port fields
 * are serialized under snake_case names.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val uuid: String?,
    val name: String,
    val version: String,
    @SerialName("os_platform") val osPlatform: String,
    @SerialName("lan_ip") val lanIp: String?,
    @SerialName("lan_port") val lanPort: Int,
)
