package com.garmenix.printer.agent.printer

/**
 * Thrown while a printer's circuit breaker is open (cooldown not yet over).
 * The message carries the printer id and the remaining cooldown.
 */
class CircuitOpenException(agentId: String, msg: String) : Exception(msg)
