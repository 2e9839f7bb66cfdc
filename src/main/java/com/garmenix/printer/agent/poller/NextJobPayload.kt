/*
 * Serializable description of one job, mapping snake_case JSON keys to Kotlin property names.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The job body stays an untyped JSON object; printer_uuid and idempotency_key default to null when
 * omitted.
 */
@Serializable
data class NextJobPayload(
    val id: String,
    val type: String,
    @SerialName("printer_id") val printerId: String,
    @SerialName("printer_uuid") val printerUuid: String? = null,
    @SerialName("idempotency_key") val idempotencyKey: String? = null,
    val data: JsonObject,
)
