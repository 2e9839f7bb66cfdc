package com.garmenix.printer.agent.printer.driver

/**
 * Decoded real-time printer status: four status bytes (printer, offline,
 * error, paper). [decode] reads only the defined bits of each byte.
 */
data class PrinterStatus(
    val printer: PrinterByte,
    val offline: OfflineByte,
    val error: ErrorByte,
    val paper: PaperByte,
) {
    data class PrinterByte(
        val raw: Int,
        val drawerOpen: Boolean, // bit2, active-LOW
        val online: Boolean,     // bit3: 0 = online, 1 = offline
    )

    data class OfflineByte(
        val raw: Int,
        val coverOpen: Boolean,    // bit2
        val paperFeeding: Boolean, // bit3
        val paperEnd: Boolean,     // bit5
    )

    data class ErrorByte(
        val raw: Int,
        val cutterError: Boolean,        // bit3
        val unrecoverable: Boolean,      // bit5
        val autoRecoverable: Boolean,    // bit6
    )

    data class PaperByte(
        val raw: Int,
        val paperLow: Boolean, // bits2-3 = 11
        val paperOut: Boolean, // bits5-6 = 11
    )

    /** Non-empty = report degraded/error with this reason. */
    val critical: List<String> = buildList {
        /**
         * paperEnd and autoRecoverable are decoded but not listed, so they never make the status
         * unhealthy.
         */
        if (offline.coverOpen) add("cover open")
        if (offline.paperFeeding) add("paper feeding")
        if (error.cutterError) add("cutter error")
        if (error.unrecoverable) add("unrecoverable error")
        if (paper.paperOut) add("paper out")
    }

    /** Healthy only when nothing is critical. */
    val healthy: Boolean get() = critical.isEmpty()

    /** Warnings only — never change healthy. */
    val warnings: List<String> = buildList {
        // Only critical drives healthy, so adding here never marks the printer unhealthy.
        if (paper.paperLow) add("paper low")
    }

    companion object {
        /**
         * @param bytes the 4 status bytes (printer, offline, error, paper) in reply order.
         * @return null when the reply is short/absent → fail-soft "unknown".
         */
        fun decode(bytes: ByteArray): PrinterStatus? {
            // Fewer than four bytes cannot be decoded, so this returns null; bytes after the
            // fourth are ignored.
            if (bytes.size < 4) return null
            // Byte is signed, so the 0xFF mask is needed: 0x9C would otherwise become -100 and the
            // bit tests would be wrong.
            val b1 = bytes[0].toInt() and 0xFF
            val b2 = bytes[1].toInt() and 0xFF
            val b3 = bytes[2].toInt() and 0xFF
            val b4 = bytes[3].toInt() and 0xFF
            // The paper flags need both bits of a pair, so 0x04 alone is neither paper low nor
            // paper out.
            return PrinterStatus(
                printer = PrinterByte(
                    raw = b1,
                    drawerOpen = b1 and 0x04 == 0,
                    online = b1 and 0x08 == 0,
                ),
                offline = OfflineByte(
                    raw = b2,
                    coverOpen = b2 and 0x04 != 0,
                    paperFeeding = b2 and 0x08 != 0,
                    paperEnd = b2 and 0x20 != 0,
                ),
                error = ErrorByte(
                    raw = b3,
                    cutterError = b3 and 0x08 != 0,
                    unrecoverable = b3 and 0x20 != 0,
                    autoRecoverable = b3 and 0x40 != 0,
                ),
                paper = PaperByte(
                    raw = b4,
                    paperLow = b4 and 0x0C == 0x0C,
                    paperOut = b4 and 0x60 == 0x60,
                ),
            )
        }
    }
}
