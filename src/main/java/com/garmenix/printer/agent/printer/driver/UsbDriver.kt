/*
 * Lists attached USB printers and sends raw ESC/POS bytes to one of them. print picks a device by
 * configured vendor and product id, or else by printer class. If needed, it asks the user for
 * permission through a one-shot broadcast receiver, then writes the payload in fixed-size chunks.
 * A failed transfer is retried with a pause, on a fresh connection each time.
 */
package com.garmenix.printer.agent.printer.driver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.dantsu.escposprinter.connection.usb.UsbConnection
import com.dantsu.escposprinter.connection.usb.UsbPrintersConnections
import com.garmenix.printer.agent.printer.PrinterConfig
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Lists USB printers and pushes ESC/POS bytes to one of them.
 * Per-device USB permission is requested via the standard Android flow.
 */
class UsbDriver(private val context: Context) {

    /**
     * Ids are hex strings such as "0x04b8", the same form pickDevice parses back after stripping
     * the prefix.
     */
    data class UsbDeviceInfo(
        val vid: String,
        val pid: String,
        val manufacturer: String?,
        val product: String?,
        val serial: String?,
    )

    fun listDevices(): List<UsbDeviceInfo> {
        /**
         * A null list from the library becomes an empty result rather than an error.
         */
        val connections = UsbPrintersConnections(context).list ?: return emptyList()
        return connections.map { conn ->
            val d = conn.device
            UsbDeviceInfo(
                vid = String.format("0x%04x", d.vendorId),
                pid = String.format("0x%04x", d.productId),
                manufacturer = d.manufacturerName,
                product = d.productName,
                serial = runCatching { d.serialNumber }.getOrNull(),
            )
        }
    }

    /**
     * Blocking USB work runs on the IO dispatcher. IOException is thrown when no device matches,
     * permission is refused or every attempt fails.
     */
    suspend fun print(config: PrinterConfig, bytes: ByteArray) = withContext(Dispatchers.IO) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = pickDevice(usbManager, config.vid, config.pid)
            ?: throw IOException("USB printer ${config.vid}:${config.pid} not attached")

        // Permission is requested only once per call; a denial aborts without any retry.
        if (!usbManager.hasPermission(device)) {
            Timber.i("[USB] requesting permission for ${device.deviceName}")
            val granted = requestPermission(usbManager, device)
            if (!granted) throw IOException("USB permission denied for ${device.deviceName}")
        }

        // Retry a few times instead of failing on the first error.
        var attempt = 0
        var lastError: Exception? = null
        while (attempt < USB_PRINT_ATTEMPTS) {
            // Each attempt opens a new connection and resends the whole payload from offset 0.
            val conn = UsbConnection(usbManager, device)
            try {
                conn.connect()
                // Send in chunks of USB_CHUNK_BYTES.
                var offset = 0
                while (offset < bytes.size) {
                    // For 20000 bytes the chunks cover 0..8192, 8192..16384 and 16384..20000.
                    val end = min(USB_CHUNK_BYTES, bytes.size - offset) + offset
                    conn.write(bytes.copyOfRange(offset, end))
                    // Each chunk is sent before the next one is written, so only one chunk is
                    // buffered at a time.
                    conn.send(0)
                    offset = end
                }
                if (bytes.size > USB_CHUNK_BYTES) {
                    // Ceiling division: (20000 + 8191) / 8192 = 3 chunks.
                    Timber.i("[USB] sent ${bytes.size} bytes in ${((bytes.size + USB_CHUNK_BYTES - 1) / USB_CHUNK_BYTES)} chunks")
                }
                // Returning on success still runs the finally block, which disconnects.
                return@withContext
            } catch (e: Exception) {
                lastError = e
                Timber.w("[USB] print attempt ${attempt + 1}/$USB_PRINT_ATTEMPTS failed: ${e.message}")
            } finally {
                // A disconnect failure is swallowed so it cannot replace the error being handled.
                runCatching { conn.disconnect() }
            }
            attempt++
            if (attempt < USB_PRINT_ATTEMPTS) {
                delay(USB_RETRY_DELAY_MS)
            }
        }
        // The last failure is kept as the cause.
        throw IOException("USB claim failed after $USB_PRINT_ATTEMPTS attempts: ${lastError?.message}", lastError)
    }

    /**
     * When both ids are non-empty, only an exact match counts, and toInt(16) throws on malformed
     * hex. Otherwise the auto rule applies.
     */
    private fun pickDevice(usb: UsbManager, vid: String?, pid: String?): UsbDevice? {
        val all = usb.deviceList.values
        if (!vid.isNullOrEmpty() && !pid.isNullOrEmpty()) {
            val vidInt = vid.removePrefix("0x").toInt(16)
            val pidInt = pid.removePrefix("0x").toInt(16)
            return all.firstOrNull { it.vendorId == vidInt && it.productId == pidInt }
        }
        // Auto: prefer printer class, else first device
        return all.firstOrNull { it.deviceClass == UsbConstants.USB_CLASS_PRINTER || hasPrinterInterface(it) } ?: all.firstOrNull()
    }

    /**
     * A device whose class is declared per interface is still recognised as a printer.
     */
    private fun hasPrinterInterface(dev: UsbDevice): Boolean {
        for (i in 0 until dev.interfaceCount) {
            if (dev.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
        }
        return false
    }

    private suspend fun requestPermission(usb: UsbManager, device: UsbDevice): Boolean =
        suspendCancellableCoroutine { cont ->
            val action = "com.garmenix.printer.agent.USB_PERM_" + device.deviceId
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android S a mutability flag is required, and it must be mutable so
                // UsbManager can add EXTRA_PERMISSION_GRANTED to the intent; a mutable one needs
                // an explicit intent (Android 14), hence the package.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pi = PendingIntent.getBroadcast(context, 0, Intent(action).setPackage(context.packageName), flags)
            val receiver = object : android.content.BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    // The receiver handles one broadcast and removes itself.
                    ctx.unregisterReceiver(this)
                    // If the coroutine was already cancelled, the result is dropped.
                    if (cont.isActive) {
                        val granted = intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false,
                        )
                        cont.resume(granted)
                    }
                }
            }
            val filter = IntentFilter(action)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            usb.requestPermission(device, pi)
            // runCatching covers the case where onReceive already unregistered the receiver.
            cont.invokeOnCancellation {
                runCatching { context.unregisterReceiver(receiver) }
            }
        }

    companion object {
        /**
         * Chunk size in bytes, total attempts including the first, and pause between attempts.
         */
        private const val USB_CHUNK_BYTES = 8192
        private const val USB_PRINT_ATTEMPTS = 3
        private const val USB_RETRY_DELAY_MS = 600L
    }
}
