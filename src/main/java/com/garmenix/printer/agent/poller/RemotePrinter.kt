/*
 * Holds one printer's settings as a kotlinx.serialization data class, so a JSON object decodes
 * straight into it and any field missing from the JSON takes the default declared here.
 */
package com.garmenix.printer.agent.poller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only uuid, id, name and type have no default, so under the default Json settings their keys must
 * be present, though uuid may be null. Snake_case keys map through SerialName, and template stays
 * an undecoded JsonElement.
 */
@Serializable
data class RemotePrinter(
    val uuid: String?,
    val id: String,
    val name: String,
    val type: String,
    val role: String? = null,
    val ip: String? = null,
    val port: Int? = null,
    val vid: String? = null,
    val pid: String? = null,
    val mac: String? = null,
    val encoding: String = "CP874",
    @SerialName("character_code_table") val characterCodeTable: Int? = null,
    val width: Int = 48,
    val paper: String = "80",
    @SerialName("cut_type") val cutType: String? = null,
    @SerialName("open_drawer") val openDrawer: Boolean = false,
    val copies: Int = 1,
    val template: JsonElement? = null,
    @SerialName("render_mode") val renderMode: String = "text"
)
