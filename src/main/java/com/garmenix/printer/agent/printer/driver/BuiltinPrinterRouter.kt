package com.garmenix.printer.agent.printer.driver

import android.content.Context
import android.os.Build
import com.garmenix.printer.agent.printer.PrinterConfig
import timber.log.Timber

/**
 * Built-in thermal printer router. Detects which vendor SDK to use based on
 * [Build.MANUFACTURER] first, then falls back to runtime probing if needed.
 *
 * Detection strategy (in priority order):
 *  1. Manufacturer "sunmi" → try SunmiPeripheralDriver, then SunmiDriver.
 *  2. Manufacturer "imin" → try IminDriver.
 *  3. Otherwise try SunmiPeripheralDriver, SunmiDriver, IminDriver in that order.
 *  4. All vendors unavailable → [Vendor.NONE]; printing then fails with a clear error.
 */
class BuiltinPrinterRouter(context: Context) {

    /**
     * SUNMI_NEW is served by SunmiPeripheralDriver, SUNMI by SunmiDriver.
     */
    enum class Vendor { SUNMI_NEW, SUNMI, IMIN, NONE }

    private val sunmi = SunmiDriver(context)
    private val sunmiNew = SunmiPeripheralDriver(context)
    private val imin = IminDriver(context)

    /**
     * Volatile makes a stored vendor visible across threads; concurrent first calls may each run
     * detection.
     */
    @Volatile
    private var resolved: Vendor? = null

    val vendor: Vendor
        get() = resolved ?: detectVendor().also {
            // Cache only successful detection so later calls probe again.
            if (it != Vendor.NONE) resolved = it
        }

    fun isAvailable(): Boolean = vendor != Vendor.NONE

    suspend fun print(config: PrinterConfig, bytes: ByteArray) {
        // While no vendor is cached, every print call probes the SDKs again.
        when (vendor) {
            Vendor.SUNMI_NEW -> sunmiNew.print(config, bytes)
            Vendor.SUNMI -> sunmi.print(config, bytes)
            Vendor.IMIN -> imin.print(config, bytes)
            // Thrown as IllegalStateException, not IOException, so handlers catching only
            // IOException won't see it.
            Vendor.NONE -> throw IllegalStateException(
                "No built-in printer service on this device " +
                    "(manufacturer=${Build.MANUFACTURER}). " +
                    "Switch to network/USB/Bluetooth connection."
            )
        }
    }

    /**
     * Each release is wrapped separately so one failure doesn't skip the rest.
     */
    fun release() {
        runCatching { sunmiNew.release() }
        runCatching { sunmi.release() }
        runCatching { imin.release() }
    }

    private fun detectVendor(): Vendor {
        // Lowercased and matched with contains, so any casing or a longer manufacturer string
        // still matches.
        val mfr = Build.MANUFACTURER.lowercase()
        // Prefer the new Sunmi SDK over the legacy one.
        when {
            mfr.contains("sunmi") && sunmiNew.isAvailable() -> {
                logChoice(Vendor.SUNMI_NEW)
                return Vendor.SUNMI_NEW
            }
            mfr.contains("sunmi") && sunmi.isAvailable() -> {
                logChoice(Vendor.SUNMI)
                return Vendor.SUNMI
            }
            mfr.contains("imin") && imin.isAvailable() -> {
                logChoice(Vendor.IMIN)
                return Vendor.IMIN
            }
        }
        // Manufacturer didn't match (or matched but the service is unavailable) — try all in order.
        if (sunmiNew.isAvailable()) { logChoice(Vendor.SUNMI_NEW); return Vendor.SUNMI_NEW }
        if (sunmi.isAvailable()) { logChoice(Vendor.SUNMI); return Vendor.SUNMI }
        if (imin.isAvailable()) { logChoice(Vendor.IMIN); return Vendor.IMIN }
        // Reached only when every probe fails; the getter leaves this uncached.
        return Vendor.NONE
    }

    private fun logChoice(v: Vendor) {
        Timber.i(
            "[BuiltinPrinterRouter] vendor=$v (mfr=${Build.MANUFACTURER}, " +
                "model=${Build.MODEL})"
        )
    }
}
