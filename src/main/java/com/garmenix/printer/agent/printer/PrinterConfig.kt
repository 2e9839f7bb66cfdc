package com.garmenix.printer.agent.printer

/**
 * One printer we're allowed to talk to.
 */
data class PrinterConfig(
    val agentId: String,
    val uuid: String?,
    val name: String,
    val type: PrinterType,
    /** Network address of the printer. */
    val ip: String?,
    /** TCP port of the printer. */
    val port: Int?,
    /** USB vendor id. */
    val vid: String?,
    /** USB product id. */
    val pid: String?,
    val mac: String? = null,
    val encoding: String,
    val characterCodeTable: Int? = null,
    val widthCols: Int,
    val paperWidth: String,
    val cutType: String?,
    val openDrawer: Boolean = false,
    val copies: Int,
    val templateCommandsJson: String?,
    /** Render mode; defaults to `"text"`. */
    val renderMode: String = "text",
)
