/*
 * Runs the printer agent as a sticky foreground service: onCreate builds the printer registry,
 * print queue, HTTP server, job poller and heartbeater around one shared client and coroutine
 * scope, then starts them in a fixed order on a background coroutine. syncPrinters is the single
 * resync path; the printer manager, HTTP server and heartbeater each get it as a callback, and the
 * companion's requestResync reaches it through the static instance. After each successful fetch
 * the remote printer list also drives a once-per-service attempt to register the device's built-in
 * printer. The companion reads the same instance for start/stop helpers and for the queue and
 * poller lookups, and it is null before onCreate and after onDestroy.
 */
package com.garmenix.printer.agent.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.garmenix.printer.agent.BuildConfig
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.config.AgentGlobalConfig
import com.garmenix.printer.agent.escpos.HtmlRasterizer
import com.garmenix.printer.agent.http.HttpServer
import com.garmenix.printer.agent.poller.Heartbeater
import com.garmenix.printer.agent.poller.JobPoller
import com.garmenix.printer.agent.poller.LanDiscovery
import com.garmenix.printer.agent.poller.LaravelClient
import com.garmenix.printer.agent.poller.RemotePrinter
import com.garmenix.printer.agent.printer.PaperWidthGuess
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.printer.driver.BluetoothDriver
import com.garmenix.printer.agent.printer.driver.BuiltinPrinterRouter
import com.garmenix.printer.agent.printer.driver.UsbDriver
import com.garmenix.printer.agent.queue.PrintQueue
import com.garmenix.printer.agent.ui.MainActivity
import com.garmenix.printer.agent.util.NetworkUtil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Foreground service that hosts the HTTP server, printer registry, job poller and heartbeat.
 *
 * The service promotes itself to foreground with an unobtrusive "Running" notification.
 */
class PrinterAgentService : Service() {

    /**
     * Logs any uncaught exception from a coroutine launched in scope instead of letting it reach
     * the thread; together with the SupervisorJob the failing child ends alone and its siblings
     * keep running.
     */
    private val crashGuard = CoroutineExceptionHandler { _, e ->
        Timber.e(e, "[Service] coroutine failed")
    }
    // SupervisorJob so one throwing child doesn't kill the scope
    // (and thus the heartbeat / poller / server).
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + crashGuard)

    /**
     * All of these are assigned in onCreate; onDestroy wraps each use in runCatching, so a field
     * left unassigned by a failing onCreate is skipped rather than aborting teardown.
     */
    private lateinit var printerManager: PrinterManager
    private lateinit var queue: PrintQueue
    private lateinit var discovery: LanDiscovery
    private lateinit var httpServer: HttpServer
    private lateinit var poller: JobPoller
    private lateinit var client: LaravelClient
    private lateinit var heartbeater: Heartbeater
    private lateinit var bluetoothDriver: BluetoothDriver

    /** Router to the built-in POS printer over AIDL. */
    private var builtinRouter: BuiltinPrinterRouter? = null

    /** ต้อง auto-register `หัวพิมพ์ในตัว` ฝั่ง GarmeNix App แค่ครั้งเดียว — กันเด้ง POS ยิง createPrinter ซ้ำหลายรอบต่อวิ */
    @Volatile private var builtinAutoAddTried = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Published before the lateinit fields are assigned, so companion callers can see a
        // half-built service; printQueue guards against that.
        instance = this

        // A failing startForeground must not crash onCreate.
        try {
            // Goes first in onCreate because startForegroundService callers expect startForeground
            // soon after; the "starting" text stays until the launch block below replaces it
            // through updateNotification with the same NOTIF_ID.
            startForegroundCompat(buildNotification(getString(R.string.notif_starting)))
        } catch (e: Exception) {
            Timber.e(e, "[Service] startForeground failed — service may be killed")
        }

        val app = GarmeNixApp.from(this)
        client = app.laravelClient

        builtinRouter = BuiltinPrinterRouter(applicationContext)
        bluetoothDriver = BluetoothDriver(applicationContext)

        // The manager gets syncPrinters as onNeedResync, so it can ask for a fresh remote snapshot
        // itself.
        printerManager = PrinterManager(
            app.db,
            usbDriver = UsbDriver(applicationContext),
            builtinRouter = builtinRouter,
            bluetoothDriver = bluetoothDriver,
            appContext = applicationContext,
        ).also { mgr ->
            mgr.onNeedResync = { syncPrinters() }
        }
        queue = PrintQueue(app.db, app.config, printerManager, scope)
        discovery = LanDiscovery()
        // The trailing lambda is HttpServer's way to trigger syncPrinters; the server, poller and
        // heartbeater all receive the same scope that onDestroy cancels.
        httpServer = HttpServer(app.config, app.identity, queue, printerManager, app.db, client, scope) { syncPrinters() }
        poller = JobPoller(client, queue, app.config, scope)
        heartbeater = Heartbeater(
            client, queue, printerManager, app.config, scope, { syncPrinters() },
            version = BuildConfig.VERSION_NAME,
        )

        // Pre-warm the HTML rasterizer so the first print doesn't pay the init cost.
        scope.launch { HtmlRasterizer.prewarm(applicationContext) }

        // Order matters: cached printers and the queue are ready before the first sync, and the
        // server, poller and heartbeater start only after it. If any step throws, crashGuard logs
        // it, the remaining starts are skipped and the notification stays at "starting".
        scope.launch {

            builtinRouter?.let {
                Timber.i("[Service] Built-in printer vendor: ${it.vendor} (available=${it.isAvailable()})")
            }

            // Show cached printers before the first remote snapshot lands.
            printerManager.restoreFromCache()
            queue.bootstrap()
            if (app.config.isConfigured) {
                client.ensureRegistered(NetworkUtil.localIpv4(), app.config.serverPort, BuildConfig.VERSION_NAME)
            }
            syncPrinters()
            httpServer.start()
            poller.start()
            heartbeater.start()
            updateNotification(getString(R.string.notif_running))
        }
    }

    /**
     * The intent is ignored; all setup happens once in onCreate, so repeated start calls do not
     * rebuild anything.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Service is sticky so Android restarts it if killed.
        return START_STICKY
    }

    /**
     * Clearing instance first makes requestResync return false and the companion getters return
     * null during teardown. Each stop is isolated so one failure doesn't skip the rest, and the
     * scope is cancelled last.
     */
    override fun onDestroy() {
        instance = null
        runCatching { httpServer.stop() }
        runCatching { poller.stop() }
        runCatching { heartbeater.stop() }
        runCatching { builtinRouter?.release() }
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Every step runs inside runCatching, so failures are only logged and never reach callers.
     * When fetchMyPrinters returns null the block ends early and the manager's printers and
     * AgentGlobalConfig keep their previous values.
     */
    suspend fun syncPrinters() {
        runCatching {
            val port = GarmeNixApp.from(this).config.serverPort
            client.ensureRegistered(NetworkUtil.localIpv4(), port, BuildConfig.VERSION_NAME)
            val myPrinters = client.fetchMyPrinters() ?: return@runCatching
            printerManager.setRemote(myPrinters.printers)
            // Sync the default Thai codepage and remember the Laravel base URL.
            AgentGlobalConfig.updateFromRemote(myPrinters.config?.defaultThaiCodepage)
            AgentGlobalConfig.updateBaseUrl(GarmeNixApp.from(this).config.laravelHost)
            Timber.i("[Service] synced ${myPrinters.printers.size} printer(s) from GarmeNix App (rev=${myPrinters.revision}, defaultThaiCodepage=${AgentGlobalConfig.defaultThaiCodepage})")

            // Gets the same list just handed to setRemote, so the built-in check sees exactly what
            // was synced.
            autoRegisterBuiltinPrinter(myPrinters.printers)
        }.onFailure { Timber.w("[Service] sync printers: ${it.message}") }
    }

    /**
     * Auto-registers the built-in printer with GarmeNix App once, unless a built-in
     * printer (by type, name or MAC) is already listed remotely.
     * A bonded Bluetooth InnerPrinter is registered as `bluetooth`, otherwise the
     * AIDL route is registered as `sunmi_builtin`.
     */
    private fun autoRegisterBuiltinPrinter(remote: List<RemotePrinter>) {
        // Checks run in order: router present, router available, no remote printer of a built-in
        // type, then the one-shot flag. For example a remote type "SUNMI_builtin" lowercases to
        // "sunmi_builtin", matches, and returns before the flag is set, so later syncs check
        // again.
        val router = builtinRouter ?: return
        if (!router.isAvailable()) return

        val already = remote.any {
            it.type.lowercase() in setOf("sunmi", "sunmi_builtin", "builtin")
        }
        if (already) return

        if (builtinAutoAddTried) return
        // Set before any network call, so a failed createPrinter or a name/MAC match below still
        // uses up the single attempt until the service is recreated.
        builtinAutoAddTried = true

        // Bonded Bluetooth InnerPrinter, if any
        val device = runCatching {
            // runCatching turns a thrown exception, such as a missing Bluetooth permission, into
            // null; a null adapter also gives null, and in both cases the AIDL payload is used.
            BluetoothAdapter.getDefaultAdapter()?.bondedDevices
                ?.firstOrNull { it.name?.contains("InnerPrinter", ignoreCase = true) == true }
        }.getOrNull()

        // Skip when a remote printer already matches by name or MAC
        if (device != null && remote.any {
                it.name.contains("InnerPrinter", ignoreCase = true) ||
                    (it.mac?.equals(device.address, ignoreCase = true) == true)
            }
        ) return

        // The Bluetooth payload carries the bonded device's MAC and "utf-8" encoding; the AIDL
        // payload omits both and puts the router's vendor in the name. Both ask for print_mode
        // "poll".
        val payload = if (device != null) {
            mapOf(
                "name"        to "เครื่องพิมพ์ในตัว",
                "type"        to "receipt",
                "connection"  to "bluetooth",
                "mac"         to device.address,
                "encoding"    to "utf-8",
                "paper_width" to PaperWidthGuess.builtinPaperWidth(),
                "print_mode"  to "poll",
            )
        } else {
            mapOf(
                "name"        to "เครื่องพิมพ์ในตัว (${router.vendor})",
                "type"        to "receipt",
                "connection"  to "sunmi_builtin",
                "paper_width" to PaperWidthGuess.builtinPaperWidth(),
                "print_mode"  to "poll",
            )
        }
        val target = if (device != null) {
            "Bluetooth InnerPrinter (${device.address})"
        } else {
            "AIDL (${router.vendor})"
        }
        Timber.i("[Service] auto-register: หัวพิมพ์ในตัว → $target")
        // Launched so syncPrinters returns without waiting on the create call. On success
        // requestResync fetches the list again; the new entry has type "receipt", which the type
        // check above does not match, so only builtinAutoAddTried keeps that resync from creating
        // it twice.
        scope.launch {
            runCatching {
                val result = client.createPrinter(payload)
                if (result.ok) {
                    Timber.i("[Service] auto-register built-in printer ✓ — resync")
                    requestResync()
                } else {
                    Timber.w("[Service] auto-register built-in failed: ${result.error}")
                }
            }.onFailure { Timber.w("[Service] auto-register built-in error: ${it.message}") }
        }
    }

    private fun startForegroundCompat(notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ requires an explicit foreground service type.
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    /**
     * Reusing NOTIF_ID replaces the foreground notification in place rather than adding a second
     * one.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    /**
     * The channel is ensured on every build because buildNotification is the first thing onCreate
     * calls. FLAG_IMMUTABLE is required for PendingIntents on Android 12+, and tapping the
     * notification opens MainActivity.
     */
    private fun buildNotification(text: String): Notification {
        ensureChannel()
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.agent_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_printer)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pi)
            .build()
    }

    /**
     * Channels exist only from API 26. An existing channel is left untouched, so changed name or
     * description strings do not reach devices that already have it.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notif_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = getString(R.string.notif_channel_desc)
                }
                nm.createNotificationChannel(ch)
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "printer_agent_fg"
        private const val NOTIF_ID = 1001

        /**
         * Volatile because onCreate and onDestroy write it on the main thread while coroutines and
         * other callers read it on other threads.
         */
        @Volatile private var instance: PrinterAgentService? = null

        /**
         * From API 26 a background start must use startForegroundService, and the service must
         * then call startForeground quickly, which onCreate does first.
         */
        fun start(context: Context) {
            val intent = Intent(context, PrinterAgentService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PrinterAgentService::class.java))
        }

        /** Trigger an immediate printer sync; false when the service isn't running. */
        fun requestResync(): Boolean {
            // Returns true as soon as the sync is launched; the sync's own outcome is only logged.
            val s = instance ?: return false
            s.scope.launch { s.syncPrinters() }
            return true
        }

        /**
         * The isInitialized check is needed because instance is published before queue is assigned
         * in onCreate.
         */
        val printQueue: PrintQueue? get() = instance?.let {
            if (it::queue.isInitialized) it.queue else null
        }

        /** The running poller's state (and its acks'), for the maintenance screen. */
        val pollerSnapshot: JobPoller.Snapshot? get() = instance?.let {
            if (it::poller.isInitialized) it.poller.snapshot() else null
        }
    }
}
