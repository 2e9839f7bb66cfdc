/*
 * Serializable agent settings; an absent default_thai_codepage key decodes as 21.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgentRemoteConfig(
    @SerialName("default_thai_codepage")
    val defaultThaiCodepage: Int = 21,
)
