package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A discovered printer. Only [connection] is required.
 */
@Serializable
data class DiscoveredItem(
    val connection: String,
    @SerialName("ip_address") val ipAddress: String? = null,
    val port: Int? = null,
    val vid: String? = null,
    val pid: String? = null,
    val mac: String? = null,
    val manufacturer: String? = null,
    val product: String? = null,
    val serial: String? = null,
    @SerialName("tested_ok") val testedOk: Boolean? = null,
    @SerialName("test_message") val testMessage: String? = null,
    @SerialName("status_byte") val statusByte: Int? = null,
)
