/*
 * Holds one printer's status snapshot, including circuit-breaker state, failure count and
 * breaker-opened time.
 */
package com.garmenix.printer.agent.printer

/**
 * Defaults describe a fresh printer: status unknown, breaker closed, zero failures,
 * breakerOpenedAt zero.
 */
data class PrinterState(
    val agentId: String,
    val uuid: String?,
    val status: String = "unknown",
    val lastSeen: String? = null,
    val lastError: String? = null,
    val breaker: String = "closed",
    val consecutiveFails: Int = 0,
    val breakerOpenedAt: Long = 0L
)
