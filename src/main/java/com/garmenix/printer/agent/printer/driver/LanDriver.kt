/*
 * Sends raw printer bytes to a network printer over TCP, with each call opening a fresh socket
 * that use closes. print connects, runs the status query on that same socket, and refuses the job
 * if the decoded status lists critical conditions. Otherwise it writes the bytes, flushes, and
 * pauses before closing. probe runs only the status query, and any failure yields null.
 */
package com.garmenix.printer.agent.printer.driver

import com.garmenix.printer.agent.printer.PrinterConfig
import com.garmenix.printer.agent.printer.PrinterNotReadyException
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * LAN driver: raw ESC/POS bytes over TCP (default port 9100).
 */
class LanDriver {

    suspend fun print(config: PrinterConfig, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // An IP is required. A null port falls back to 9100.
        val ip = config.ip ?: throw IOException("Printer \"${config.agentId}\" has no IP")
        val port = config.port ?: DEFAULT_PORT
        Socket().use { sock ->
            sock.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
            // soTimeout only limits reads. The only reads happen in queryStatus, which sets its
            // own 300 ms timeout.
            sock.soTimeout = WRITE_TIMEOUT_MS

            // Refuse to print while the printer reports a critical condition.
            val status = queryStatus(sock)
            // A null status, meaning no reply, a short reply, or an error, lets printing go ahead.
            // Only a decoded status with a non-empty critical list blocks it.
            if (status != null && status.critical.isNotEmpty()) {
                throw PrinterNotReadyException(config.agentId, status.critical.joinToString(", "))
            }

            val out: OutputStream = sock.getOutputStream()
            out.write(bytes)
            out.flush()
            // The pause runs before use closes the socket.
            Thread.sleep(WRITE_DRAIN_DELAY_MS)
        }
    }

    suspend fun probe(ip: String, port: Int = DEFAULT_PORT): PrinterStatus? = withContext(Dispatchers.IO) {
        try {
            Socket().use { sock ->
                sock.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
                // A failed connect and a missing or short status reply both answer null.
                queryStatus(sock)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns a status only when all 4 reply bytes arrive. A read timeout surfaces as an exception
     * and becomes null.
     */
    private fun queryStatus(sock: Socket): PrinterStatus? {
        return try {
            sock.soTimeout = STATUS_TIMEOUT_MS
            val out = sock.getOutputStream()
            // Send the four DLE EOT n (n = 1..4) status requests, read up to 4 response bytes.
            out.write(
                byteArrayOf(
                    0x10, 4, 1,
                    0x10, 4, 2,
                    0x10, 4, 3,
                    0x10, 4, 4,
                ),
            )
            out.flush()
            val buf = ByteArray(4)
            val input = sock.getInputStream()
            var total = 0
            val deadline = System.currentTimeMillis() + STATUS_TIMEOUT_MS
            // read may return fewer bytes than asked for, so the loop accumulates them. For
            // example, reads of 1 and then 3 bytes reach total 4. The deadline caps the whole loop
            // at 300 ms.
            while (total < 4 && System.currentTimeMillis() < deadline) {
                val n = input.read(buf, total, 4 - total)
                // A result of -1 means the peer closed the stream, so reading stops with a short
                // total.
                if (n <= 0) break
                total += n
            }
            if (total >= 4) PrinterStatus.decode(buf) else null
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val DEFAULT_PORT = 9100
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val WRITE_TIMEOUT_MS = 10_000
        private const val STATUS_TIMEOUT_MS = 300
        private const val WRITE_DRAIN_DELAY_MS = 350L
    }
}
