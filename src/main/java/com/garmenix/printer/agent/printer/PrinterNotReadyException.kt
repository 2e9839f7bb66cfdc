package com.garmenix.printer.agent.printer

/**
 * Thrown when a printer is not ready to receive data. The message carries
 * the printer id and a human-readable list of reasons.
 */
class PrinterNotReadyException(printerId: String, reasons: String) :
    Exception("Printer \"$printerId\" not ready: $reasons")
