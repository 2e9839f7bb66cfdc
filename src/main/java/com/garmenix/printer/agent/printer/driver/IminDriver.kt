/*
 * Sends raw printer bytes to the iMin print service through a bound Android service, binding
 * lazily the first time a job arrives. print calls ensureBound, which either starts the bind
 * itself and waits on a latch, or, if another caller is already binding, polls the shared binder
 * reference until it appears. The ServiceConnection callback fills that reference and releases the
 * latch. A disconnect clears the reference so the next print binds again, and release unbinds on
 * request.
 */
package com.garmenix.printer.agent.printer.driver

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import com.garmenix.printer.agent.printer.PrinterConfig
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * iMin built-in printer driver — sends raw ESC/POS bytes through the iMin print service.
 *
 * The service is bound on demand; the (action, package) pairs in [SERVICE_BINDINGS]
 * are tried in order until one bind succeeds.
 */
class IminDriver(context: Context) {

    /**
     * The application context is used so the service binding is not tied to the lifetime of
     * whatever context the caller passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Holds the current service binder. Null means it was never bound, it disconnected, or release
     * ran. ensureBound's fast path and waitForBinder both read it.
     */
    private val serviceRef = AtomicReference<com.imin.printerlib.IminPrintService?>(null)
    /**
     * Set while one caller runs a bind, so that concurrent callers wait instead of binding a
     * second time.
     */
    private val binding = AtomicBoolean(false)
    /**
     * Latch for the bind in progress. On a reconnect that no ensureBound started, the value may be
     * a spent latch or null, and countDown does nothing harmful.
     */
    private val connectLatch = AtomicReference<CountDownLatch?>(null)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The binder is stored before the latch is counted down, so a waiter that wakes from
            // await always finds it set.
            serviceRef.set(com.imin.printerlib.IminPrintService.Stub.asInterface(binder))
            connectLatch.get()?.countDown()
            Timber.i("[IminDriver] connected (${name})")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceRef.set(null)
            // Auto-rebind on next print() call; no eager rebind loop.
            Timber.w("[IminDriver] disconnected (${name}) — will rebind")
        }
    }

    /**
     * Errors from ensureBound propagate as they are. Only failures inside sendRAWData are wrapped
     * into IOException. The sleep blocks this IO thread for 350 ms.
     */
    suspend fun print(config: PrinterConfig, bytes: ByteArray) = withContext(Dispatchers.IO) {
        val svc = ensureBound()
        try {
            svc.sendRAWData(bytes)
            // Pause after the write so the data can drain before the next job.
            Thread.sleep(WRITE_DRAIN_DELAY_MS)
        } catch (e: Exception) {
            throw IOException("iMin sendRAWData failed: ${e.message}", e)
        }
    }

    /** True iff one of the iMin service packages is installed on this device. */
    fun isAvailable(): Boolean {
        val pm = appContext.packageManager
        // Stops at the first package that resolves. A missing package shows up as
        // NameNotFoundException and counts as false.
        return SERVICE_PACKAGES.any {
            try {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(it, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
    }

    private fun ensureBound(): com.imin.printerlib.IminPrintService {
        serviceRef.get()?.let { return it }
        // Only the caller that flips the flag from false to true binds. Every other caller polls.
        if (!binding.compareAndSet(false, true)) {
            // Another caller is binding — wait briefly for it to land.
            return waitForBinder()
        }
        try {
            val latch = CountDownLatch(1)
            connectLatch.set(latch)
            if (!bindOneOf()) throw IOException("No iMin printer service on this device")
            // await returns false if onServiceConnected has not arrived within 4500 ms.
            if (!latch.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw IOException("iMin service bind timeout (${BIND_TIMEOUT_MS}ms)")
            }
            return serviceRef.get() ?: throw IOException("iMin service connected but binder null")
        } finally {
            // Cleared on success and on every throw, so a failed bind does not block later calls
            // from retrying.
            binding.set(false)
        }
    }

    private fun waitForBinder(): com.imin.printerlib.IminPrintService {
        // Waiters never see the latch. If the binding caller fails, they keep polling every 50 ms
        // until their own 4500 ms deadline passes.
        val deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            serviceRef.get()?.let { return it }
            Thread.sleep(50)
        }
        throw IOException("iMin service did not become ready")
    }

    private fun bindOneOf(): Boolean {
        // The first pair whose bindService returns true wins. A pair that throws is logged and the
        // next one is tried.
        for ((action, pkg) in SERVICE_BINDINGS) {
            val intent = Intent(action).setPackage(pkg)
            try {
                if (appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    Timber.i("[IminDriver] binding to $action")
                    return true
                }
            } catch (t: Exception) {
                Timber.w(t, "[IminDriver] bind attempt failed for $action")
            }
        }
        return false
    }

    /** Tear down the binding. */
    fun release() {
        // runCatching absorbs the exception unbindService raises when the connection is not
        // currently bound.
        runCatching { appContext.unbindService(connection) }
        serviceRef.set(null)
    }

    companion object {
        /**
         * Only isAvailable reads this list. Binding uses SERVICE_BINDINGS instead.
         */
        private val SERVICE_PACKAGES = listOf(
            "com.imin.printerservice",
            "com.imin.print",
            "com.imin.printerlib",
        )

        // (action, package) pairs to attempt in order.
        private val SERVICE_BINDINGS = listOf(
            "com.imin.printerlib.IminPrintService" to "com.imin.printerservice",
            "com.imin.print.action.IPrinterService" to "com.imin.print",
        )

        /**
         * Bounds both the latch wait in ensureBound and the polling in waitForBinder.
         */
        private const val BIND_TIMEOUT_MS = 4_500L
        private const val WRITE_DRAIN_DELAY_MS = 350L
    }
}
