package com.garmenix.printer.agent.util

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Local network facts read from the device's interfaces (up, non-loopback, site-local IPv4).
 */
object NetworkUtil {

    private fun localAddresses(): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
            .mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())

    /** First LAN IPv4 address of this device, or null when there is no LAN. */
    fun localIpv4(): String? = localAddresses().firstOrNull()

    /** Each local /24 network as its prefix with the trailing dot, e.g. "192.168.1.". */
    fun localSubnet24s(): List<String> =
        localAddresses().map { it.substringBeforeLast('.') + "." }.distinct()
}
