package com.garmenix.printer.agent.printer.driver

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.garmenix.printer.agent.printer.PrinterConfig
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Bluetooth RFCOMM printer driver. **Classic Bluetooth only** (BLE not supported).
 *
 * Inputs:
 *   - [PrinterConfig.mac] — the device MAC. The device must be PAIRED with
 *     this device before the agent can use it.
 *
 * Connect strategy (in order):
 *   1. Secure SPP with the well-known SPP UUID
 *   2. Insecure SPP
 *   3. Reflection fallback `createRfcommSocket(channel=1)`
 *
 * Sending: payloads over 4096 bytes are written in 960-byte chunks with a
 * 15 ms pause between them; smaller payloads go out in a single write.
 */
class BluetoothDriver(context: Context) {

    /**
     * Application context, so the driver never keeps an Activity alive.
     */
    private val appContext = context.applicationContext

    /**
     * Open RFCOMM socket → write bytes → close. Throws [IOException] with a
     * human-readable message on any failure.
     */
    @SuppressLint("MissingPermission")
    suspend fun print(config: PrinterConfig, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // A blank MAC counts as missing, failing before any permission or adapter check.
        val mac = config.mac?.takeIf { it.isNotBlank() }
            ?: throw IOException("Bluetooth printer \"${config.agentId}\" has no MAC address")

        ensurePermission()

        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: throw IOException("Bluetooth not supported on this device")
        if (!adapter.isEnabled) {
            throw IOException("Bluetooth is turned off")
        }

        // Only bonded devices are searched, matching the MAC case-insensitively; no discovery is
        // started.
        val device = adapter.bondedDevices
            .firstOrNull { it.address.equals(mac, ignoreCase = true) }
            ?: throw IOException("Bluetooth device $mac is not paired with this device")

        connectAndSend(device, bytes)
    }

    @SuppressLint("MissingPermission")
    private fun connectAndSend(device: BluetoothDevice, bytes: ByteArray) {
        // Cancel any ongoing discovery before connecting.
        BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()

        var socket: BluetoothSocket? = null
        try {
            socket = openSocket(device)
            val out = socket.outputStream
            // Exactly 4096 bytes still goes in one write. A 5000-byte payload becomes five
            // 960-byte chunks plus 200 bytes, with 5 pauses (75 ms).
            if (bytes.size > CHUNK_THRESHOLD_BYTES) {
                var offset = 0
                while (offset < bytes.size) {
                    val chunkLen = minOf(CHUNK_SIZE_BYTES, bytes.size - offset)
                    out.write(bytes, offset, chunkLen)
                    out.flush()
                    offset += chunkLen
                    // No pause after the last chunk; the drain delay below follows instead.
                    if (offset < bytes.size) Thread.sleep(CHUNK_PAUSE_MS)
                }
            } else {
                out.write(bytes)
                out.flush()
            }
            Thread.sleep(WRITE_DRAIN_DELAY_MS)
        } catch (e: SecurityException) {
            throw IOException("Bluetooth permission denied: ${e.message}", e)
        } catch (e: Exception) {
            throw IOException("Bluetooth print failed: ${e.message}", e)
        } finally {
            // Close errors are only logged, so they never replace the exception thrown from the
            // try block.
            runCatching { socket?.close() }
                .onFailure { Timber.w("[BluetoothDriver] socket close: ${it.message}") }
        }
    }

    @SuppressLint("MissingPermission")
    private fun openSocket(device: BluetoothDevice): BluetoothSocket {
        val attempts: List<Pair<String, () -> BluetoothSocket?>> = listOf(
            "secure-spp" to { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            "insecure-spp" to { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            "reflect-ch1" to {
                // A missing or failing hidden method yields null, and the loop skips this attempt.
                runCatching {
                    device.javaClass
                        .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                        .invoke(device, 1) as BluetoothSocket
                }.getOrNull()
            }
        )
        var lastError: Exception? = null
        for ((label, factory) in attempts) {
            // A factory that throws or returns null is skipped without recording an error; only
            // connect() failures reach lastError.
            val sock = runCatching { factory() }.getOrNull() ?: continue
            try {
                sock.connect()
                Timber.i("[BluetoothDriver] connected via $label")
                return sock
            } catch (e: Exception) {
                lastError = e
                Timber.w("[BluetoothDriver] $label connect failed: ${e.message}")
                // Each failed socket is closed before the next method is tried; only a connected
                // socket is returned.
                runCatching { sock.close() }
            }
        }
        throw IOException("Bluetooth connect failed (all SPP methods): ${lastError?.message}", lastError)
    }

    private fun ensurePermission() {
        // Android 12 (API 31) and later require the runtime BLUETOOTH_CONNECT grant; older
        // versions use BLUETOOTH.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_CONNECT
        } else {
            Manifest.permission.BLUETOOTH
        }
        val ok = ContextCompat.checkSelfPermission(appContext, perm) == PackageManager.PERMISSION_GRANTED
        if (!ok) {
            throw IOException("Bluetooth permission \"$perm\" not granted — grant it in app settings and retry")
        }
    }

    companion object {
        // Standard Serial Port Profile UUID.
        internal val SPP_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private const val CHUNK_SIZE_BYTES = 960
        private const val CHUNK_PAUSE_MS = 15L
        private const val CHUNK_THRESHOLD_BYTES = 4096
        // Pause after the last flush so the printer can drain before the socket is closed.
        private const val WRITE_DRAIN_DELAY_MS = 350L
    }
}
