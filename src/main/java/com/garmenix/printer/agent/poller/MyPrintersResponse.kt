/*
 * Serializable response listing remote printers with a revision number; the agent config defaults
 * to null when the field is absent.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.Serializable

@Serializable
data class MyPrintersResponse(
    val printers: List<RemotePrinter>,
    val revision: Long,
    val config: AgentRemoteConfig? = null,
)
