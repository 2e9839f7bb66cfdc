/*
 * Serializable ACK body: a status string plus an optional error.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.Serializable

@Serializable
data class AckRequest(
    val status: String,
    val error: String? = null,
)
