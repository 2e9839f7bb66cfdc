/*
 * Serializable error body; absent error or message fields decode as null.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String? = null, val message: String? = null)
