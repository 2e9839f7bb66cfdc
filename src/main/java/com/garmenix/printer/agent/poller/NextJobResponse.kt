/*
 * Holds a success flag and an optional job payload, which is null when absent.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.Serializable

@Serializable
data class NextJobResponse(
    val success: Boolean,
    val data: NextJobPayload? = null,
)
