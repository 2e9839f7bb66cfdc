package com.garmenix.printer.agent.printer

import android.content.Context
import com.garmenix.printer.agent.config.AgentGlobalConfig
import com.garmenix.printer.agent.data.AppDatabase
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.printer.agent.escpos.EscPos
import com.garmenix.printer.agent.escpos.HtmlRasterizer
import com.garmenix.printer.agent.escpos.HtmlReceiptBuilder
import com.garmenix.printer.agent.escpos.JobRenderer
import com.garmenix.printer.agent.escpos.RasterEncoder
import com.garmenix.printer.agent.poller.HeartbeatPrinter
import com.garmenix.printer.agent.poller.RemotePrinter
import com.garmenix.printer.agent.printer.driver.BluetoothDriver
import com.garmenix.printer.agent.printer.driver.BuiltinPrinterRouter
import com.garmenix.printer.agent.printer.driver.LanDriver
import com.garmenix.printer.agent.printer.driver.UsbDriver
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import timber.log.Timber

/**
 * Printer manager — keeps the printer registry (cached in the database),
 * renders jobs to ESC/POS bytes and sends them via the matching driver.
 *
 * Job lifecycle:
 *   1. [print] is called with the printer's agent id
 *   2. Manager looks up PrinterConfig from the in-memory registry
 *      (resyncing once on a miss)
 *   3. Bytes are built via the raster path when enabled, else natively
 *   4. Bytes go via the driver for the printer's type
 *
 * Per-printer state surfaces in `getStatus()` and in the heartbeat payload.
 */
class PrinterManager(
    private val db: AppDatabase,
    private val lanDriver: LanDriver = LanDriver(),
    private val usbDriver: UsbDriver? = null,
    private val builtinRouter: BuiltinPrinterRouter? = null,
    private val bluetoothDriver: BluetoothDriver? = null,
    private val appContext: Context? = null,
) {
    /**
     * Circuit breaker policy: after BREAKER_FAIL_THRESHOLD consecutive
     * failures the breaker opens and jobs are rejected for the cooldown
     * window.
     *
     * After cooldown, the next dispatched job runs half-open and tests
     * whether the printer is back — success closes the breaker, failure
     * re-opens it and restarts the cooldown.
     */
    companion object {
        private const val BREAKER_COOLDOWN_MS = 60000L
        private const val BREAKER_FAIL_THRESHOLD = 3
        /**
         * shift_report and test are accepted separately in buildRasterHtml; other types always
         * print natively.
         */
        private val RASTER_TYPES = setOf("receipt", "order", "kitchen", "qr")
    }

    private val _registry = MutableStateFlow<List<PrinterConfig>>(emptyList())
    val registry: StateFlow<List<PrinterConfig>> = _registry

    private val state = ConcurrentHashMap<String, PrinterState>()

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Resync callback — invoked when a job names a printer id that isn't
     * in the registry. Suspend so the manager can await it before
     * retrying the lookup.
     */
    var onNeedResync: (suspend () -> Unit)? = null

    /** Replace the remote printer block in the cache and rebuild the registry. */
    suspend fun setRemote(printers: List<RemotePrinter>) {
        // An empty list is logged and ignored; the last good cache stays in place.
        if (printers.isEmpty()) {
            // An empty list would otherwise wipe every cached printer. As a result, removing all
            // printers remotely never clears the cache.
            Timber.w("[PrinterManager] setRemote ได้ลิสต์ว่าง — คง cache เดิมไว้ (กันล้าง printer หาย); registry=${_registry.value.size}")
            return
        }
        // Clear, then upsert. Printers missing from the new list are dropped, and rebuild then
        // discards their status entries.
        db.printerCacheDao().clearAll()
        db.printerCacheDao().upsert(printers.map { it.toCacheRow() })
        rebuild()
    }

    /** Load registry from cache (cold-start). */
    suspend fun restoreFromCache() = rebuild()

    /** Look up a printer by id; on miss, trigger resync (once) and retry.
     *  The resync round-trip is awaited inline so dispatch can succeed
     *  on the very first job after a newly-registered printer appears. */
    private suspend fun resolveOrResync(printerId: String): PrinterConfig {
        _registry.value.firstOrNull { it.agentId == printerId }?.let { return it }
        Timber.w("[PrinterManager] \"$printerId\" ไม่อยู่ใน registry — บังคับ resync แล้วลองใหม่")
        // Resync errors (not cancellation) are swallowed, so a printer that is still missing
        // surfaces as "not found" and not as the resync error. With no callback set, the retry
        // sees the same registry.
        try {
            onNeedResync?.invoke()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Timber.w("[PrinterManager] resync ล้มเหลว: ${e.message}")
        }
        return _registry.value.firstOrNull { it.agentId == printerId }
            ?: throw IllegalArgumentException("Printer \"$printerId\" not found")
    }

    /**
     * Printers without a status entry report "unknown" and never a stale state.
     */
    fun getStatus(): List<PrinterState> = _registry.value.map { cfg ->
        state[cfg.agentId] ?: PrinterState(cfg.agentId, cfg.uuid, "unknown")
    }

    fun heartbeatPayload(): List<HeartbeatPrinter> =
        getStatus().map {
            HeartbeatPrinter(
                uuid = it.uuid,
                id = it.agentId,
                status = it.status,
                lastSeen = it.lastSeen,
                breaker = it.breaker,
                error = it.lastError,
            )
        }

    /** Manual reset. Closes the breaker so the next job tries the printer
     *  immediately. */
    fun resetBreaker(agentId: String): Boolean {
        // consecutiveFails is not reset here. If it is already 3 or more, the next failure
        // re-opens the breaker immediately.
        val cur = state[agentId] ?: return false
        state[agentId] = cur.copy(breaker = "closed", lastError = null)
        return true
    }

    /**
     * Compute a stable key for the physical USB / network / Bluetooth
     * device that serves a printer. Printers that resolve to the same key
     * share one device, so their jobs must not be sent in parallel.
     *
     * Fallback: a printer that isn't in the registry, or has an unknown
     * type, gets a per-id lane.
     */
    fun laneKeyFor(printerId: String): String {
        val cfg = _registry.value.firstOrNull { it.agentId == printerId }
            ?: return "id:$printerId"  // unknown printer → never share lane
        return when (cfg.type) {
            PrinterType.LAN -> {
                // Same host:port = same network device; a different port
                // on the same IP is treated as a different device.
                val host = cfg.ip ?: cfg.agentId
                // Same 9100 default as probe, so the lane key and the probe target agree.
                val port = cfg.port ?: 9100
                "lan:$host:$port"
            }
            PrinterType.USB -> {
                // VID/PID identifies the USB device; two units of the same
                // model share one lane.
                val vid = cfg.vid ?: ""
                val pid = cfg.pid ?: ""
                "usb:$vid:$pid"
            }
            PrinterType.BLUETOOTH -> "bt:${cfg.mac ?: cfg.agentId}"
            // Every built-in printer maps to one lane, so their jobs are always serialised.
            PrinterType.SUNMI_BUILTIN -> "sunmi:builtin"   // built-in = exclusive
            PrinterType.UNKNOWN -> "id:$printerId"
        }
    }

    /**
     * Render bytes (raster or native), then dispatch via the right
     * driver. Throws on driver error.
     *
     * Circuit-breaker check first — short-circuit known-bad printers
     * during cooldown.
     *
     * @param printerId the printer's agent id (PrinterConfig.agentId).
     */
    suspend fun print(printerId: String, type: String, data: JsonObject) {
        val cfg = resolveOrResync(printerId)

        val cur = state[cfg.agentId] ?: PrinterState(cfg.agentId, cfg.uuid)
        if (cur.breaker == "open") {
            val sinceOpenMs = System.currentTimeMillis() - cur.breakerOpenedAt
            if (sinceOpenMs < BREAKER_COOLDOWN_MS) {
                // Integer division truncates. If it opened 45,500 ms ago, 14,500 ms remain and the
                // message shows 14s; under 1,000 ms it shows 0s.
                val waitSec = (BREAKER_COOLDOWN_MS - sinceOpenMs) / 1000
                throw CircuitOpenException(cfg.agentId, "Circuit open for \"${cfg.agentId}\" (cooldown ${waitSec}s remaining)")
            }
            // Cooldown expired — promote to half-open so this attempt
            // tests connectivity. On success, recordSuccess resets breaker.
            state[cfg.agentId] = cur.copy(breaker = "half-open")
        }

        // Raster path returns null when it doesn't apply or fails →
        // build native bytes instead.
        val bytes = tryBuildRasterBytes(cfg, type, data) ?: buildBytes(cfg, type, data)
        Timber.i("[Printer] → ${cfg.agentId} type=$type | ${bytes.size} bytes | ${cfg.ip}:${cfg.port}")
        try {
            when (cfg.type) {
                PrinterType.LAN -> lanDriver.print(cfg, bytes)
                PrinterType.USB -> {
                    // Null when the manager was built without a USB driver; the job then fails and
                    // counts toward the breaker.
                    val usb = usbDriver ?: throw IllegalStateException("USB driver not initialized — service holds the Context")
                    usb.print(cfg, bytes)
                }
                PrinterType.BLUETOOTH -> {
                    val bt = bluetoothDriver ?: throw IllegalStateException("Bluetooth driver not initialized")
                    bt.print(cfg, bytes)
                }
                PrinterType.SUNMI_BUILTIN -> {
                    val router = builtinRouter ?: throw IllegalStateException("Built-in printer router not initialized")
                    router.print(cfg, bytes)
                }
                PrinterType.UNKNOWN -> throw IllegalStateException("Unknown printer type")
            }
            recordSuccess(cfg)
            Timber.i("[Printer] ✓ ${cfg.agentId} OK")
        } catch (e: Exception) {
            // A cancelled job (the service stopping) is no printer failure.
            if (e is CancellationException) throw e
            // Falls back to the class name so lastError is never null after a failure. It is
            // stored truncated to 240 characters.
            val msg = e.message ?: e.javaClass.simpleName
            recordFailure(cfg, msg)
            Timber.w("[Printer] ✗ ${cfg.agentId} FAILED: ${e.message}")
            // Rethrown after the state is recorded, so callers see the driver error.
            throw e
        }
    }

    /**
     * Probe a LAN printer for connectivity + status. Returns a
     * human-readable result: "OK · status=…" with any warnings and
     * critical flags, or a message describing why the probe failed.
     */
    suspend fun probe(printerId: String): String {
        val cfg = _registry.value.firstOrNull { it.agentId == printerId }
            ?: return "not in cache"
        val ip = cfg.ip ?: return "no IP configured"
        val port = cfg.port ?: 9100
        val res = lanDriver.probe(ip, port)
        // Status byte shown in hex, e.g. raw 18 gives "0x12".
        return if (res == null) "no response from $ip:$port (firewall? wrong IP? offline?)"
        else "OK · status=0x${res.printer.raw.toString(16)}" +
            (if (res.warnings.isNotEmpty()) " · warnings: ${res.warnings.joinToString()}" else "") +
            (if (res.critical.isNotEmpty()) " · CRITICAL: ${res.critical.joinToString()}" else "")
    }

    // ── Raster rendering ──────────────────────────────────────────────────

    /**
     * Build the HTML receipt — returns the target width plus the HTML
     * string, or null when the raster path doesn't apply or the receipt
     * uses unsupported ops.
     */
    private fun buildRasterHtml(
        cfg: PrinterConfig,
        type: String,
        data: JsonObject,
    ): HtmlReceiptBuilder.Result? {
        if (!cfg.renderMode.equals("raster", ignoreCase = true)) return null
        val isShift = type == "shift_report"
        val isTest = type == "test"
        // shift_report and test build their own HTML without commands. Other raster types need a
        // non-empty commands array, otherwise native bytes are used.
        if (!isShift && !isTest && type !in RASTER_TYPES) return null
        val cmds = data["commands"] as? JsonArray
        if (!isShift && !isTest && (cmds == null || cmds.isEmpty())) return null

        // A paper_width already in the payload wins over the printer's configured paperWidth.
        val enriched: JsonObject = if (data["paper_width"] != null) data else {
            buildJsonObject {
                data.forEach { (k, v) -> put(k, v) }
                put("paper_width", JsonPrimitive(cfg.paperWidth))
            }
        }
        val built = when {
            isShift -> HtmlReceiptBuilder.buildShiftReportHtml(enriched)
            isTest -> HtmlReceiptBuilder.buildTestHtml(
                (enriched["paper_width"] as? JsonPrimitive)?.contentOrNull,
            )
            else -> {
                // Splice multi_currency in as a pseudo-command.
                val mc = data["multi_currency"] as? JsonArray
                // cmds is non-null here because the earlier check returned on this branch for a
                // null or empty array.
                val withMc = withMultiCurrency(cmds!!, mc)
                HtmlReceiptBuilder(enriched).build(withMc)
            }
        }
        // One unsupported op rejects the whole raster render rather than printing a partial
        // receipt.
        if (built.unsupported.isNotEmpty()) {
            Timber.w("[Raster] ${cfg.agentId} unsupported ops=${built.unsupported} — fallback native (ปลอดภัยไว้ก่อน)")
            return null
        }
        return built
    }

    /**
     * Rasterize the HTML receipt to ESC/POS. Returns the byte payload
     * (with init / drawer / feed / cut wrapped), or null when raster
     * doesn't apply or fails — the caller then falls back to the native
     * bytes path.
     */
    private suspend fun tryBuildRasterBytes(
        cfg: PrinterConfig,
        type: String,
        data: JsonObject,
    ): ByteArray? {
        val built = buildRasterHtml(cfg, type, data) ?: return null
        val ctx = appContext ?: run {
            Timber.w("[Raster] ${cfg.agentId} render_mode=raster แต่ไม่มี Context (สร้างนอก Service?) — fallback native")
            return null
        }
        return try {
            val bmp = HtmlRasterizer.render(ctx, built.html, built.widthPx)
            // The bitmap is recycled even when encoding throws.
            val raster = try {
                RasterEncoder.encode(bmp)
            } finally {
                bmp.recycle()
            }
            val enc = EscPos(cfg.encoding)
            enc.raw(byteArrayOf(0x1B, 0x40)) // ESC @ — reset so raster starts clean
            enc.raw(raster)
            // The drawer kicks when the HTML asked for it, or on a receipt for a printer with
            // openDrawer set.
            if (built.drawerRequested || (type == "receipt" && cfg.openDrawer)) enc.drawer()
            enc.feed(8)
            // A null or unrecognised cutType gives a full cut; only "none" skips cutting.
            when (cfg.cutType?.lowercase()) {
                "partial" -> enc.cut(true)
                "none" -> {}
                else -> enc.cut(false)
            }
            Timber.i("[Raster] ${cfg.agentId} type=$type OK (${built.widthPx}px wide)")
            enc.build()
        } catch (e: Exception) {
            // Any render failure → fallback native.
            Timber.w(e, "[Raster] ${cfg.agentId} render พัง (${e.message}) — fallback native")
            null
        }
    }

    /**
     * Insert a pseudo-command `{op:"multi_currency"}` into the commands
     * array so the HTML builder renders the secondary-currency block
     * before the first footer/qr/cut command.
     */
    private fun withMultiCurrency(
        cmds: JsonArray,
        mc: JsonArray?,
    ): JsonArray {
        // Returns the input unchanged when there is no currency data or a multi_currency op is
        // already present, so repeated calls never duplicate it.
        if (mc.isNullOrEmpty()) return cmds
        // Already present? → don't duplicate
        if (cmds.any { (it as? JsonObject)?.get("op")
                ?.let { op -> (op as? JsonPrimitive)?.contentOrNull } == "multi_currency" })
            return cmds
        val inject = buildJsonObject {
            put("op", JsonPrimitive("multi_currency"))
        }
        // Put it right before the first footer/qr/cut; if none exist, append.
        val tail = setOf("footer", "qr", "cut")
        // Example: ops [text, total, footer, cut] give idx 2, producing [text, total,
        // multi_currency, footer, cut]. With no footer, qr or cut, the block is appended.
        val idx = cmds.indexOfFirst {
            val op = (it as? JsonObject)?.get("op")
                ?.let { e -> (e as? JsonPrimitive)?.contentOrNull }
            op in tail
        }
        return if (idx == -1) {
            JsonArray(
                cmds + inject,
            )
        } else {
            JsonArray(
                cmds.subList(0, idx) + inject + cmds.subList(idx, cmds.size),
            )
        }
    }

    private fun buildBytes(cfg: PrinterConfig, type: String, data: JsonObject): ByteArray {
        val b = EscPos(cfg.encoding).init()
        // Character codepage: per-printer value, else the global default.
        // A negative value keeps the printer's factory default.
        val perPrinter = cfg.characterCodeTable
        val globalDefault = AgentGlobalConfig.defaultThaiCodepage
        val codepage = perPrinter ?: globalDefault
        // A negative codepage skips ESC t. A failing codePage call is ignored, so the job still
        // prints using the printer's own table.
        if (codepage >= 0) runCatching { b.codePage(codepage) }
        Timber.i("[Codepage] ${cfg.agentId} type=$type → ${if (codepage >= 0) "ESC t $codepage" else "skip (factory default)"} (perPrinter=$perPrinter, globalDefault=$globalDefault)")
        JobRenderer(b).render(type, data, cfg)

        // A drawer job returns before feed and cut, so no paper moves.
        if (type == "drawer") return b.build()  // drawer test: just kick + done

        // Open drawer on receipt when configured.
        if (type == "receipt" && cfg.openDrawer) b.drawer()
        b.feed(8)
        when (cfg.cutType?.lowercase()) {
            "partial" -> b.cut(true)
            "none"    -> { /* nothing */ }
            else      -> b.cut(false)
        }
        return b.build()
    }

    // ── State helpers ─────────────────────────────────────────────────────

    private fun recordSuccess(cfg: PrinterConfig) {
        val cur = state[cfg.agentId] ?: PrinterState(cfg.agentId, cfg.uuid)
        state[cfg.agentId] = cur.copy(
            status = "online",
            lastSeen = nowIso(),
            lastError = null,
            breaker = "closed",
            consecutiveFails = 0,
            breakerOpenedAt = 0L,
        )
    }

    private fun recordFailure(cfg: PrinterConfig, msg: String) {
        val cur = state[cfg.agentId] ?: PrinterState(cfg.agentId, cfg.uuid)
        val nextFails = cur.consecutiveFails + 1
        val now = System.currentTimeMillis()
        // A half-open failure re-opens at once, whatever the count; a closed breaker opens only on
        // the third consecutive failure. For example, fails 1 and 2 stay closed and fail 3 opens
        // with openedAt = now. An already-open breaker keeps its original open time.
        val (breaker, openedAt) = when {
            cur.breaker == "half-open" -> "open" to now            // failed test → re-open
            cur.breaker == "closed" && nextFails >= BREAKER_FAIL_THRESHOLD -> "open" to now
            else -> cur.breaker to cur.breakerOpenedAt
        }
        state[cfg.agentId] = cur.copy(
            status = "offline",
            lastError = msg.take(240),
            breaker = breaker,
            consecutiveFails = nextFails,
            breakerOpenedAt = openedAt,
        )
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private suspend fun rebuild() {
        val rows = db.printerCacheDao().all()
        _registry.value = rows.map { it.toConfig() }
        // Init status entries for newly seen printers (don't reset existing).
        for (cfg in _registry.value) state.putIfAbsent(cfg.agentId, PrinterState(cfg.agentId, cfg.uuid))
        // Drop status for printers no longer in cache.
        val activeIds = _registry.value.map { it.agentId }.toHashSet()
        // Iterates a snapshot of the keys, so removal never runs against the live key view.
        state.keys.toList().forEach { if (it !in activeIds) state.remove(it) }
    }

    private fun RemotePrinter.toCacheRow() = PrinterCacheEntity(
        agentId = id,
        uuid = uuid,
        name = name,
        type = type,
        role = role ?: type,
        ip = ip,
        port = port,
        vid = vid,
        pid = pid,
        mac = mac,
        encoding = encoding,
        characterCodeTable = characterCodeTable,
        widthCols = width,
        paperWidth = paper,
        cutType = cutType,
        openDrawer = openDrawer,
        copies = copies,
        templateJson = template?.toString(),
        renderMode = renderMode,
        updatedAt = System.currentTimeMillis(),
    )

    private fun PrinterCacheEntity.toConfig() = PrinterConfig(
        agentId = agentId,
        uuid = uuid,
        name = name,
        type = when (type.lowercase()) {
            "lan", "network" -> PrinterType.LAN
            "usb"            -> PrinterType.USB
            "bluetooth", "bt" -> PrinterType.BLUETOOTH
            "sunmi", "sunmi_builtin", "builtin" -> PrinterType.SUNMI_BUILTIN
            else -> PrinterType.UNKNOWN
        },
        ip = ip,
        port = port,
        vid = vid,
        pid = pid,
        mac = mac,
        encoding = encoding,
        characterCodeTable = characterCodeTable,
        widthCols = widthCols,
        paperWidth = paperWidth,
        cutType = cutType,
        openDrawer = openDrawer,
        copies = copies,
        templateCommandsJson = templateJson,
        renderMode = renderMode,
    )

    /**
     * Instant.toString gives ISO-8601 in UTC with a trailing Z.
     */
    private fun nowIso(): String =
        Instant.now().toString()
}
