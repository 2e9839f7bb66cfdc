package com.dantsu.escposprinter.connection.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

/**
 * Stand-in for `com.dantsu.escposprinter.connection.usb.UsbConnection` from the DantSu ESC/POS
 * library (served by no registry): a small working connection to one USB printer over Android's
 * [UsbManager], with only the members UsbDriver calls.
 *
 * [connect] opens the device and claims its printer-class interface (or, failing that, the first
 * interface with a bulk-out endpoint); [write] buffers bytes; [send] pushes the buffer through the
 * bulk-out endpoint; [disconnect] releases the interface and closes the device.
 */
class UsbConnection(private val usbManager: UsbManager, val device: UsbDevice) {

    private var connection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var endpoint: UsbEndpoint? = null
    private var pending = ByteArray(0)

    @Throws(IOException::class)
    fun connect(): UsbConnection {
        if (connection != null) return this
        val (iface, out) = findBulkOut()
            ?: throw IOException("USB device ${device.deviceName} has no bulk-out endpoint")
        val conn = usbManager.openDevice(device)
            ?: throw IOException("Unable to open USB device ${device.deviceName}")
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            throw IOException("Unable to claim the interface of USB device ${device.deviceName}")
        }
        connection = conn
        usbInterface = iface
        endpoint = out
        return this
    }

    fun disconnect(): UsbConnection {
        connection?.let { conn ->
            usbInterface?.let { runCatching { conn.releaseInterface(it) } }
            conn.close()
        }
        connection = null
        usbInterface = null
        endpoint = null
        pending = ByteArray(0)
        return this
    }

    /** Adds [bytes] to the buffer that the next [send] pushes to the printer. */
    fun write(bytes: ByteArray) {
        pending += bytes
    }

    /** Sends the buffered bytes, then waits [waitMs] milliseconds when it is positive. */
    @Throws(IOException::class)
    fun send(waitMs: Int) {
        val conn = connection ?: throw IOException("USB printer is not connected")
        val out = endpoint ?: throw IOException("USB printer is not connected")
        val data = pending
        var offset = 0
        while (offset < data.size) {
            val length = minOf(MAX_TRANSFER_BYTES, data.size - offset)
            val sent = conn.bulkTransfer(out, data, offset, length, TRANSFER_TIMEOUT_MS)
            if (sent <= 0) throw IOException("USB bulk transfer failed after $offset of ${data.size} bytes")
            offset += sent
        }
        pending = ByteArray(0)
        if (waitMs > 0) Thread.sleep(waitMs.toLong())
    }

    private fun findBulkOut(): Pair<UsbInterface, UsbEndpoint>? {
        val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
        val ordered = interfaces.filter { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER } +
            interfaces.filter { it.interfaceClass != UsbConstants.USB_CLASS_PRINTER }
        for (iface in ordered) {
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                    return iface to ep
                }
            }
        }
        return null
    }

    private companion object {
        const val MAX_TRANSFER_BYTES = 16_384
        const val TRANSFER_TIMEOUT_MS = 5_000
    }
}
