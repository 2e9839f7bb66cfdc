/*
 * Unlike a real printer, nothing it receives is parsed as a command or printed, and its status
 * bytes change only through setStatus, never because of paper use or anything it is sent.
 */
package com.garmenix.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.atomic.AtomicIntegerArray
import kotlin.concurrent.thread

/**
 * Stand-in for a LAN ESC/POS receipt printer (the device that listens on raw TCP 9100).
 *
 * Listens on [requestedPort] (0 = any free port; [port] gives the one in use), answers every
 * DLE EOT n status request (0x10 0x04 n, n = 1..4) with one status byte, and keeps every byte it
 * receives: in memory ([received], [waitFor]) and, when [file] is given, appended to that file.
 *
 * The status bytes default to an online printer with no fault; [setStatus] changes the byte answered
 * for one n, e.g. `setStatus(4, PAPER_OUT)` or `setStatus(2, COVER_OPEN)`.
 *
 * From a shell: `FakePrinter <port> <file>`.
 */
class FakePrinter(private val requestedPort: Int = 0, private val file: File? = null) : Closeable {

    private val status = AtomicIntegerArray(intArrayOf(0, ONLINE, NO_FAULT, NO_FAULT, PAPER_OK))
    private val buffer = ByteArrayOutputStream()
    private val lock = Object()
    private var server: ServerSocket? = null

    /** Port in use once started. */
    val port: Int get() = server?.localPort ?: requestedPort

    /** Number of connections accepted so far. */
    @Volatile var connections: Int = 0
        private set

    fun start(): FakePrinter {
        file?.let { it.absoluteFile.parentFile?.mkdirs(); it.appendBytes(ByteArray(0)) }
        val socket = ServerSocket(requestedPort)
        server = socket
        thread(name = "fake-printer-$port", isDaemon = true) {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: SocketException) { break }
                connections++
                thread(name = "fake-printer-conn", isDaemon = true) { serve(client) }
            }
        }
        return this
    }

    /** Sets the byte answered to DLE EOT [n] (1 printer, 2 offline cause, 3 error cause, 4 paper). */
    fun setStatus(n: Int, value: Int) {
        require(n in 1..4) { "n must be 1..4" }
        status.set(n, value and 0xFF)
    }

    /** Every byte received so far, status requests included. */
    fun received(): ByteArray = synchronized(lock) { buffer.toByteArray() }

    fun clear() = synchronized(lock) { buffer.reset() }

    /** Waits up to [timeoutMs] until [condition] holds for the bytes received; returns whether it did. */
    fun waitFor(timeoutMs: Long = 10_000, condition: (ByteArray) -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (!condition(buffer.toByteArray())) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return false
                lock.wait(left)
            }
        }
        return true
    }

    override fun close() {
        runCatching { server?.close() }
    }

    private fun serve(client: Socket) = client.use { sock ->
        val input = sock.getInputStream()
        val output = sock.getOutputStream()
        val out = file?.let { FileOutputStream(it, true) }
        val buf = ByteArray(4096)
        // 0 = idle, 1 = after DLE, 2 = after DLE EOT
        var state = 0
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                synchronized(lock) {
                    buffer.write(buf, 0, n)
                    out?.write(buf, 0, n)
                    out?.flush()
                    lock.notifyAll()
                }
                for (i in 0 until n) {
                    val b = buf[i].toInt() and 0xFF
                    state = when {
                        // Only DLE EOT n with n from 1 to 4 gets a reply here; other ESC/POS
                        // status requests such as GS r get none, though a real printer answers
                        // them.
                        state == 2 && b in 1..4 -> { output.write(status.get(b)); output.flush(); 0 }
                        b == DLE -> 1
                        state == 1 && b == EOT -> 2
                        else -> 0
                    }
                }
            }
        } catch (_: SocketException) {
            // peer went away
        } finally {
            out?.close()
        }
    }

    companion object {
        private const val DLE = 0x10
        private const val EOT = 0x04

        /** n=1: online, drawer pin high, fixed bits 1 and 4 set. */
        const val ONLINE = 0x16
        /** n=2 / n=3: nothing wrong (fixed bits 1 and 4 only). */
        const val NO_FAULT = 0x12
        /** n=2: cover open (bit 2). */
        const val COVER_OPEN = 0x16
        /** n=3: cutter error (bit 3). */
        const val CUTTER_ERROR = 0x1A
        /** n=4: paper present. */
        const val PAPER_OK = 0x12
        /** n=4: paper near end (bits 2-3). */
        const val PAPER_LOW = 0x1E
        /** n=4: paper out (bits 5-6). */
        const val PAPER_OUT = 0x72

        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size < 2) {
                System.err.println("usage: FakePrinter <port> <file>")
                kotlin.system.exitProcess(2)
            }
            val printer = FakePrinter(args[0].toInt(), File(args[1])).start()
            println("FakePrinter listening on port ${printer.port}, writing received bytes to ${args[1]}")
            Thread.currentThread().join()
        }
    }
}
