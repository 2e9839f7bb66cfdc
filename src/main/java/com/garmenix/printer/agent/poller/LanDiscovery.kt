/*
 * Finds printers on the LAN, either at one given address or across every host of each local
 * private IPv4 /24 network. Each host is probed on a worker thread: first through the driver's
 * status probe, then with a plain TCP connect as a fallback. Every host that answers becomes a
 * DiscoveredItem.
 */
package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.printer.driver.LanDriver
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * LAN discovery: probes hosts for an open printer port and runs the ESC/POS health check.
 */
class LanDiscovery(
    private val driver: LanDriver = LanDriver(),
) {
    /** Probe explicit host (and optional port). */
    suspend fun probeTarget(ip: String, port: Int = 9100): DiscoveredItem? = probeOne(ip, port)

    suspend fun scan(port: Int = 9100): List<DiscoveredItem> = coroutineScope {
        // Every host of each local IPv4 /24 network
        val hosts = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
            .map { it.hostAddress.substringBeforeLast('.') }
            .distinct()
            .flatMap { prefix -> (1..254).map { "$prefix.$it" } }
        // Probe in chunks to bound the number of concurrent connections
        hosts.chunked(CHUNK).flatMap { chunk ->
            chunk.map { ip -> async { probeOne(ip, port) } }.awaitAll().filterNotNull()
        }
    }

    /**
     * Runs on the IO dispatcher so that the blocking socket connect stays off the caller's thread.
     * Returns null when the host answers neither check.
     */
    internal suspend fun probeOne(ip: String, port: Int): DiscoveredItem? = withContext(Dispatchers.IO) {
        val status = driver.probe(ip, port)
        when {
            status != null -> DiscoveredItem(
                connection = "lan",
                ipAddress = ip,
                port = port,
                testedOk = true,
                testMessage = if (status.healthy) "ESC/POS OK" else "warnings: ${status.warnings.joinToString()}",
                statusByte = status.printer.raw,
            )
            // Reached only when the status probe returned null. An open port alone cannot confirm
            // the device, so testedOk stays null.
            tryTcpConnect(ip, port, TCP_FALLBACK_TIMEOUT_MS) -> DiscoveredItem(
                connection = "lan",
                ipAddress = ip,
                port = port,
                testedOk = null,
                testMessage = "Port $port open (no DLE EOT — clone or non-ESC/POS device)",
                statusByte = null,
            )
            else -> null
        }
    }

    /**
     * Any failure, such as refused, timed out or unresolvable, yields false. `use` closes the
     * socket in every case.
     */
    private fun tryTcpConnect(ip: String, port: Int, timeoutMs: Int): Boolean = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), timeoutMs)
            socket.isConnected
        }
    } catch (_: Exception) {
        false
    }

    companion object {
        /**
         * Caps simultaneous probes at 48.
         */
        private const val CHUNK = 48
        private const val TCP_FALLBACK_TIMEOUT_MS = 800
    }
}
