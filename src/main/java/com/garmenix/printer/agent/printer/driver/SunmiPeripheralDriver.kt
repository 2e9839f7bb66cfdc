package com.garmenix.printer.agent.printer.driver

import android.content.Context
import android.content.Intent

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import com.garmenix.printer.agent.printer.PrinterConfig

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Prints RAW bytes through Sunmi's peripheral printer service
 * (`woyou.aidlservice.jiuiv5`), bound via the official printerlibrary
 * `com.sunmi.peripheral.printer.InnerPrinterManager`.
 *
 * Payloads larger than [RAW_CHUNK_BYTES] are split into chunks sent
 * sequentially; only the FINAL chunk carries the result callback, so the
 * grace clock runs once after the last chunk is submitted.
 *
 * Threading: bind is done lazily (first print); calls are made on Dispatchers.IO.
 */
class SunmiPeripheralDriver(private val context: Context) {

    @Volatile
    private var service: SunmiPrinterService? = null
    private val bindLock = Any()

    /** Is a Sunmi peripheral printer service present on this device? */
    fun isAvailable(): Boolean {
        return try {
            val intent = Intent(PERIPHERAL_ACTION).setPackage(PERIPHERAL_PACKAGE)
            // Any exception during the lookup is reported as unavailable instead of propagating.
            context.packageManager.queryIntentServices(intent, 0).isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Send RAW bytes to the peripheral printer.
     *
     * Throws [java.io.IOException] if binding or sending fails, or the result
     * callback reports a failure.
     *
     *   callback fired  → use its result (success = ok, failure = throw)
     *   no callback within [CALLBACK_GRACE_MS], an earlier chunk's failure → throw,
     *   else probe updatePrinterState():
     *     state==1 (ok ready)    → treat as success
     *     state==2 (preparing)   → treat as success
     *     anything else          → throw IOException
     *     probe itself throws    → fall back to trusting submission
     */
    suspend fun print(config: PrinterConfig, bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            val svc = ensureBound()
            // Counted down by finalCallback on success, failure or exception alike.
            val callbackLatch = CountDownLatch(1)
            val resultStatus = AtomicReference<String?>(null)   // null = ok, non-null = error msg

            val finalCallback: InnerResultCallback = object : InnerResultCallback() {
                override fun onRunResult(isSuccess: Boolean) {
                    // compareAndSet keeps the first failure, so a later chunk or callback cannot
                    // overwrite the message from an earlier one.
                    if (!isSuccess) resultStatus.compareAndSet(null, "Sunmi peripheral: print reported FAILURE (callback result=false)")
                    callbackLatch.countDown()
                }
                override fun onReturnString(value: String?) {}
                override fun onRaiseException(code: Int, msg: String?) {
                    resultStatus.compareAndSet(null, "Sunmi peripheral: exception $code: $msg")
                    callbackLatch.countDown()
                }
                override fun onPrintResult(code: Int, msg: String?) {}
            }
            // Non-final chunks only record a failure; they never release the latch.
            val silentCallback: InnerResultCallback = object : InnerResultCallback() {
                override fun onRunResult(isSuccess: Boolean) {
                    if (!isSuccess) resultStatus.compareAndSet(null, "Sunmi peripheral: print reported FAILURE (callback result=false)")
                }
                override fun onReturnString(value: String?) {}
                override fun onRaiseException(code: Int, msg: String?) {
                    resultStatus.compareAndSet(null, "Sunmi peripheral: exception $code: $msg")
                }
                override fun onPrintResult(code: Int, msg: String?) {}
            }

            try {
                if (bytes.size > RAW_CHUNK_BYTES) {
                    // Large RAW payload — send sequential chunks into the same driver
                    // buffer; only the final chunk owns the result callback.
                    var offset = 0
                    while (offset < bytes.size) {
                        // For example, 10,000 bytes go as 4096 + 4096 + 1808. end reaches the size
                        // only on the last chunk, which is the one that gets finalCallback.
                        val end = minOf(offset + RAW_CHUNK_BYTES, bytes.size)
                        val cb: InnerResultCallback =
                            if (end >= bytes.size) finalCallback else silentCallback
                        svc.sendRAWData(bytes.copyOfRange(offset, end), cb)
                        offset = end
                    }
                    // Ceiling division, so the same example logs 3 chunks.
                    Timber.i("[SunmiPeripheral] sent ${bytes.size} bytes in ${(bytes.size + RAW_CHUNK_BYTES - 1) / RAW_CHUNK_BYTES} chunks")
                } else {
                    svc.sendRAWData(bytes, finalCallback)
                }
            } catch (e: Exception) {
                // An exception from any chunk stops the remaining chunks and is rethrown as
                // IOException.
                throw IOException("Sunmi peripheral sendRAWData failed: ${e.message}", e)
            }

            // Only finalCallback releases the latch. If it never fires, a failure recorded by an
            // earlier chunk still fails the print; otherwise the state probe below decides.
            if (callbackLatch.await(CALLBACK_GRACE_MS, TimeUnit.MILLISECONDS)) {
                resultStatus.get()?.let { throw IOException(it) }
                return@withContext
            }
            resultStatus.get()?.let { throw IOException(it) }

            // No callback within the grace window — probe the printer state instead.
            val state = try { svc.updatePrinterState() } catch (_: Throwable) { null }
            Timber.w("[SunmiPeripheral] no print callback within ${CALLBACK_GRACE_MS}ms — state=$state; treating as submitted")
            // A null state (the probe threw) and states 1 and 2 all count as success, and any
            // other code throws. A callback that arrives after the grace window is never read.
            if (state != null && state != STATE_NORMAL && state != STATE_PREPARING) {
                throw IOException("Sunmi peripheral: printer state=$state (ไม่พร้อมพิมพ์)")
            }
        }
    }

    private fun ensureBound(): SunmiPrinterService {
        // Lock-free fast path. service is @Volatile, so a value set by onConnected on a binder
        // thread is visible here.
        service?.let { return it }
        synchronized(bindLock) {
            // Checking again under the lock means concurrent first prints bind only once.
            service?.let { return it }
            val latch = CountDownLatch(1)
            val bindAccepted = try {
                InnerPrinterManager.getInstance().bindService(context, object : InnerPrinterCallback() {
                    override fun onConnected(svc: SunmiPrinterService) {
                        service = svc
                        Timber.i("[SunmiPeripheral] connected (official printerlibrary)")
                        latch.countDown()
                    }
                    override fun onDisconnected() {
                        Timber.w("[SunmiPeripheral] service disconnected")
                        // Clearing service makes the next ensureBound bind again.
                        service = null
                    }
                })
            } catch (e: Exception) {
                throw IOException("Sunmi peripheral bind error: ${e.message}", e)
            }
            if (!bindAccepted) {
                throw IOException("Sunmi peripheral printer service not available on this device")
            }
            // Blocks the IO thread for up to 10 s, so together with the 8 s grace a print can take
            // about 18 s to fail.
            if (!latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw IOException("Sunmi peripheral bind timeout after ${BIND_TIMEOUT_MS}ms")
            }
            // onDisconnected can clear service after the latch is released, so null is still
            // possible here.
            return service ?: throw IOException("Sunmi peripheral connected but service is null")
        }
    }

    /** Unbind from the peripheral printer service. */
    fun release() {
        // Returns early if the service was never connected or is already disconnected. Clearing
        // service before unbinding makes any later print bind again.
        if (service == null) return
        service = null
        try { InnerPrinterManager.getInstance().unBindService(context, object : InnerPrinterCallback() {
            override fun onConnected(svc: SunmiPrinterService) {}
            override fun onDisconnected() {}
        }) } catch (_: Throwable) {}
    }

    companion object {
        private const val PERIPHERAL_PACKAGE = "woyou.aidlservice.jiuiv5"
        private const val PERIPHERAL_ACTION = "com.sunmi.peripheral.printer.InnerPrinterService"
        private const val BIND_TIMEOUT_MS = 10_000L
        private const val CALLBACK_GRACE_MS = 8_000L
        private const val RAW_CHUNK_BYTES = 4096
        // updatePrinterState() codes treated as ready
        private const val STATE_NORMAL = 1
        private const val STATE_PREPARING = 2
    }
}
