package com.garmenix.printer.agent.printer.driver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Parcel
import com.garmenix.printer.agent.printer.PrinterConfig
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Driver for Sunmi built-in printers.
 *
 * Wraps the Sunmi AIDL service (`woyou.aidlservice.jiuiv5`) and writes a
 * complete, already-formatted command stream to the printer via `sendRAWData`.
 *
 * Service binding is lazy + cached: the first print call binds, subsequent
 * prints reuse the live `IWoyouService` proxy. If the service disconnects,
 * the next print binds again.
 */
class SunmiDriver(context: Context) {

    private val appContext = context.applicationContext

    private val serviceRef = AtomicReference<IWoyouService?>(null)
    private val binding = AtomicBoolean(false)

    /**
     * Raw AIDL-table transaction codes, resolved once by [probeWoyouMap].
     *
     * Null means the probe couldn't resolve the map; print then falls back
     * to the generated AIDL proxy.
     */
    @Volatile private var woyouMap: WoyouMap? = null
    @Volatile private var mapProbed = false

    private data class WoyouMap(val sendRaw: Int, val lineWrap: Int, val state: Int)

    private val connectLatch = AtomicReference<CountDownLatch?>(null)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            serviceRef.set(IWoyouService.Stub.asInterface(binder))
            // The service is stored before the latch opens, so the awaiting thread reads a
            // non-null reference.
            connectLatch.get()?.countDown()
            val iface = runCatching { binder?.interfaceDescriptor }.getOrNull()
            Timber.i("[SunmiDriver] connected (svc=$name, descriptor=$iface)")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the reference makes the next ensureBound rebind. The cached hardware result
            // is left as is.
            serviceRef.set(null)
            Timber.w("[SunmiDriver] disconnected (svc=$name) — will rebind on next print")
        }
    }

    /** Cheap pre-flight: returns false unless an on-device service can drive a printer. */
    fun isAvailable(): Boolean = hasServicePackage() && hasPrinterHardware()

    private fun hasServicePackage(): Boolean {
        val pm = appContext.packageManager
        for (pkg in SERVICE_PACKAGES) {
            // Any one installed package from the list counts as available.
            try { pm.getPackageInfo(pkg, 0); return true } catch (_: PackageManager.NameNotFoundException) {}
        }
        return false
    }

    // Only a positive hardware probe is cached. A negative result is not
    // cached, so the driver recovers once the service comes up; re-probes
    // are rate-limited to NEGATIVE_RECHECK_MS.
    private val hardwareCheckCache = AtomicReference<Boolean?>(null)
    private val lastNegativeProbeAt = java.util.concurrent.atomic.AtomicLong(0L)

    private fun hasPrinterHardware(): Boolean {
        // A cached true is never cleared, not even by a service disconnect.
        hardwareCheckCache.get()?.let { return it }
        val now = System.currentTimeMillis()
        // lastNegativeProbeAt starts at 0, so the first call always probes. After a negative
        // result at time t, calls before t + 20,000 ms return false without binding.
        if (now - lastNegativeProbeAt.get() < NEGATIVE_RECHECK_MS) return false
        val ready = runCatching {
            // Confirm hardware before treating the device as Sunmi-capable:
            // the bind can succeed while updatePrinterState returns
            // STATE_NO_PRINTER.
            val svc = ensureBound()
            val serial = runCatching { svc.printerSerialNo }.getOrNull().orEmpty()
            val modal = runCatching { svc.printerModal }.getOrNull().orEmpty()
            val state = runCatching { svc.updatePrinterState() }.getOrNull()
            Timber.i("[SunmiDriver] probe: serial='$serial' modal='$modal' state=$state")
            // A null state from a failed call is not STATE_NO_PRINTER, so it counts as hardware
            // present.
            state != STATE_NO_PRINTER
        }.getOrElse { e ->
            Timber.w("[SunmiDriver] hardware probe failed: ${e.message} — treating as no hardware (will re-probe)")
            false
        }
        if (ready) hardwareCheckCache.set(true) else lastNegativeProbeAt.set(now)
        return ready
    }

    /** Writes [bytes] to the device's built-in printer via Sunmi's RAW pipe. */
    suspend fun print(config: PrinterConfig, bytes: ByteArray): Unit = withContext(Dispatchers.IO) {
        val svc = ensureBound()
        probeWoyouMap(svc.asBinder())
        val map = woyouMap

        // Completion is reported through `ICallback`; if it stays silent past
        // the grace window, the printer state is checked instead.
        val doneLatch = CountDownLatch(1)
        val asyncError = AtomicReference<String?>(null)
        val finalCallback = object : ICallback.Stub() {
            override fun onRunResult(isSuccess: Boolean, msg: String?) {
                Timber.i("[SunmiDriver] print RESULT isSuccess=$isSuccess msg=$msg")
                if (!isSuccess) asyncError.set("Sunmi print reported failure: ${msg ?: "unknown"}")
                doneLatch.countDown()
            }
            override fun onReturnString(result: String?) {
                Timber.i("[SunmiDriver] print RESULT(string) result=$result")
            }
            override fun onRaiseException(code: Int, msg: String?) {
                asyncError.set("Sunmi print exception $code: ${msg ?: ""}")
                doneLatch.countDown()
            }
        }
        // Callback for intermediate chunks: records errors but never releases
        // the latch, so only the final chunk can signal completion.
        val silentCallback = object : ICallback.Stub() {
            override fun onRunResult(isSuccess: Boolean, msg: String?) {
                if (!isSuccess) asyncError.set("Sunmi print reported failure: ${msg ?: "unknown"}")
            }
            override fun onReturnString(result: String?) {}
            override fun onRaiseException(code: Int, msg: String?) {
                asyncError.set("Sunmi print exception $code: ${msg ?: ""}")
            }
        }
        // Send the payload in sequential chunks of at most RAW_CHUNK_BYTES.
        var offset = 0
        var sendCount = 0
        try {
            while (offset < bytes.size) {
                // With the 4,096-byte limit, a 10,000-byte payload is sent as 4,096 + 4,096 +
                // 1,808 bytes. Only the third call carries the completion callback.
                val n = minOf(RAW_CHUNK_BYTES, bytes.size - offset)
                // A payload that fits in one chunk is passed as-is with no copy. Otherwise each
                // chunk is a fresh copy of its slice.
                val part = if (offset == 0 && n == bytes.size) bytes
                           else bytes.copyOfRange(offset, offset + n)
                // An empty payload never enters the loop, so no callback is registered. The wait
                // below then always runs the full grace window before the state check.
                val isLast = offset + n >= bytes.size
                // Use the REAL callback only on the final chunk so the firmware
                // can signal completion; non-final chunks get the silent stub.
                val chunkCallback = if (isLast) finalCallback else silentCallback
                if (map != null) {
                    // Raw-table send with the probed sendRAWData code.
                    val binder = svc.asBinder()
                    val data = Parcel.obtain()
                    val reply = Parcel.obtain()
                    try {
                        data.writeInterfaceToken(WOYOU_DESCRIPTOR)
                        data.writeByteArray(part)
                        data.writeStrongBinder(chunkCallback.asBinder())
                        binder.transact(map.sendRaw, data, reply, 0)
                        // Rethrows an exception reported by the remote side. The catch below wraps
                        // it as IOException, which aborts any remaining chunks.
                        reply.readException()
                    } finally {
                        data.recycle()
                        reply.recycle()
                    }
                } else {
                    svc.sendRAWData(part, chunkCallback)
                }
                offset += n
                sendCount += 1
            }
            Timber.i("[SunmiDriver] sent ${bytes.size} bytes in $sendCount chunk(s) via ${map?.let { "raw-table(code=${it.sendRaw})" } ?: "aidl-proxy"}")
        } catch (e: Exception) {
            throw IOException("Sunmi sendRAWData failed: ${e.message}", e)
        }

        // 1) Wait for the async callback.
        if (doneLatch.await(CALLBACK_GRACE_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            // Errors from the intermediate chunks land in the same reference, so a failure in any
            // chunk fails the job. Later errors overwrite earlier ones, so only the last is
            // reported.
            asyncError.get()?.let { throw IOException(it) }
            return@withContext
        }

        // 2) Callback silent — read the printer state once; only "no printer"
        //    fails the job, anything else is treated as submitted.
        val state = runCatching {
            // If reading the state fails, state is null, which is not 505, so the job counts as
            // submitted.
            if (map != null) rawReadInt(svc.asBinder(), map.state) else svc.updatePrinterState()
        }.getOrNull()
        Timber.w("[SunmiDriver] no print callback within ${CALLBACK_GRACE_MS}ms (firmware quirk) — state=$state; treating as submitted")
        if (state == STATE_NO_PRINTER) {
            throw IOException("Sunmi: no printer (state=505)")
        }
    }

    /**
     * Resolves the firmware's raw transaction map once.
     *
     * Reads strings at codes 3, 6 and 8 and ints at codes 9 and 10. If any of
     * the strings is non-blank and the int at code 9 is in 1..505, the layout
     * is sendRAWData=12, lineWrap=11, state=9; otherwise, if the int at code
     * 10 is in 1..505, it is sendRAWData=13, lineWrap=12, state=10. Anything
     * else leaves the map null, and print falls back to the AIDL proxy.
     */
    private fun probeWoyouMap(binder: IBinder) {
        if (mapProbed) return
        // Set before probing, so a failed or inconclusive probe is never retried. woyouMap then
        // stays null and every later print uses the AIDL proxy.
        mapProbed = true
        try {
            val sver = runCatching { rawReadString(binder, 3) }.getOrNull()
            val sn6 = runCatching { rawReadString(binder, 6) }.getOrNull()
            val mdl8 = runCatching { rawReadString(binder, 8) }.getOrNull()
            val st9 = runCatching { rawReadInt(binder, 9) }.getOrNull()
            val st10 = runCatching { rawReadInt(binder, 10) }.getOrNull()
            Timber.i("[SunmiDriver] table probe: v3='$sver' s6='$sn6' m8='$mdl8' p9=$st9 p10=$st10")
            val aidlOk = !sver.isNullOrBlank() || !sn6.isNullOrBlank() || !mdl8.isNullOrBlank()
            // A missing int becomes -1, which is outside 1..505 and selects no layout.
            // For example, a non-blank string at code 3 and an int of 1 at code 9 select codes
            // 12/11/9. Code 10 is checked only when code 9 is out of range.
            woyouMap = if (aidlOk && (st9 ?: -1) in 1..505) {
                WoyouMap(sendRaw = 12, lineWrap = 11, state = 9)
            } else if (aidlOk && (st10 ?: -1) in 1..505) {
                WoyouMap(sendRaw = 13, lineWrap = 12, state = 10)
            } else {
                null
            }
            val mapDesc = woyouMap?.let { "official (sendRAWData=code ${it.sendRaw}, state=code ${it.state})" } ?: "unknown — ใช้ AIDL proxy เดิม"
            Timber.i("[SunmiDriver] table map = $mapDesc")
        } catch (t: Throwable) {
            Timber.w(t, "[SunmiDriver] table probe failed — ใช้ AIDL proxy เดิม")
        }
    }

    /**
     * Writes a fresh Parcel carrying the IWoyouService interface token via
     * [write], transacts on [code], returns the reply (caller recycles).
     */
    private inline fun rawTx(
        binder: IBinder,
        code: Int,
        write: (Parcel) -> Unit = {},
    ): Parcel {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(WOYOU_DESCRIPTOR)
            write(data)
            binder.transact(code, data, reply, 0)
            reply.readException()
            // On success the caller owns the reply and must recycle it. On failure it is recycled
            // here before rethrowing. data is always recycled.
            return reply
        } catch (t: Throwable) {
            reply.recycle()
            throw t
        } finally {
            data.recycle()
        }
    }

    private fun rawReadString(binder: IBinder, code: Int): String? {
        val reply = rawTx(binder, code)
        try { return reply.readString() } finally { reply.recycle() }
    }

    private fun rawReadInt(binder: IBinder, code: Int): Int {
        val reply = rawTx(binder, code)
        try { return reply.readInt() } finally { reply.recycle() }
    }

    private fun ensureBound(): IWoyouService {
        serviceRef.get()?.let { return it }
        // Only the thread that wins this flag binds. Concurrent callers poll serviceRef instead of
        // starting a second bind.
        if (!binding.compareAndSet(false, true)) {
            // Another thread is mid-bind; wait it out.
            return waitForBinder()
        }
        try {
            val latch = CountDownLatch(1)
            // Published before bindService, so onServiceConnected finds the latch even if it
            // arrives before await starts.
            connectLatch.set(latch)
            if (!bindOneOf()) {
                throw IOException("No Sunmi printer service available on this device")
            }
            if (!latch.await(BIND_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                throw IOException("Sunmi service bind timeout after ${BIND_TIMEOUT_MS}ms")
            }
            return serviceRef.get() ?: throw IOException("Sunmi service connected but binder is null")
        } finally {
            // Cleared on every path, so a failed or timed-out bind lets the next call try again.
            binding.set(false)
        }
    }

    private fun waitForBinder(): IWoyouService {
        // Polls every 50 ms for up to BIND_TIMEOUT_MS. If the binding thread fails, waiters still
        // run out their own deadline.
        val deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            serviceRef.get()?.let { return it }
            Thread.sleep(50)
        }
        throw IOException("Sunmi service did not become ready")
    }

    private fun bindOneOf(): Boolean {
        for (action in SERVICE_INTENTS) {
            val intent = Intent(action).apply {
                `package` = SERVICE_INTENT_TO_PACKAGE[action]
            }
            try {
                // BIND_AUTO_CREATE starts the service if it is not already running. A false return
                // moves on to the next intent.
                if (appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    Timber.i("[SunmiDriver] binding to $action")
                    return true
                }
            } catch (e: Exception) {
                Timber.w(e, "[SunmiDriver] bind attempt failed for $action")
            }
        }
        return false
    }

    fun release() {
        // unbindService throws if the connection is not currently bound, so failures are ignored.
        runCatching { appContext.unbindService(connection) }
        serviceRef.set(null)
    }

    companion object {
        // Max wait for the service connection.
        private const val BIND_TIMEOUT_MS = 12_000L
        // How long to wait for the print callback before checking the printer state.
        private const val CALLBACK_GRACE_MS = 8_000L
        // Minimum gap between hardware re-probes after a negative result.
        private const val NEGATIVE_RECHECK_MS = 20_000L
        // Max bytes per sendRAWData call; larger payloads are sent in
        // sequential chunks.
        private const val RAW_CHUNK_BYTES = 4_096
        // Interface token written before each raw-table transaction.
        private const val WOYOU_DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService"
        // Printer state meaning "no printer attached".
        private const val STATE_NO_PRINTER = 505
        private val SERVICE_PACKAGES = listOf("woyou.aidlservice.jiuiv5", "com.sunmi.extprinterservice")
        private val SERVICE_INTENTS = listOf("woyou.aidlservice.jiuiv5.IWoyouService")
        // Service intent → package, so each bind uses an explicit intent.
        private val SERVICE_INTENT_TO_PACKAGE: Map<String, String> = mapOf(
            "woyou.aidlservice.jiuiv5.IWoyouService" to "woyou.aidlservice.jiuiv5",
        )
    }
}
