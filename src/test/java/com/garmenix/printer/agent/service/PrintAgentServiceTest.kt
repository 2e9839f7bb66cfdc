/*
 * Runs PrinterAgentService under Robolectric against a fake backend and a fake LAN printer. It
 * covers polling, printing, acks, heartbeats, the local HTTP test-print route, the WebView bridge,
 * resyncs and the hand-over of a pending job to a new service. The field initialisers start both
 * fakes, point config at the backend, pick a free port for the local server and register one LAN
 * printer before any test starts the service. stop destroys the service first, then closes the
 * scope, the fakes, the client and the database.
 */
package com.garmenix.printer.agent.service

import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.poller.Heartbeater
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.queue.PrintQueue
import com.garmenix.printer.agent.ui.GarmeNixBridge
import com.garmenix.printer.agent.ui.MainActivity
import com.garmenix.printer.agent.ui.MaintenanceActivity
import com.garmenix.stubs.FakeBackend
import com.garmenix.stubs.FakePrinter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PrintAgentServiceTest {
    private val backend = FakeBackend().start()
    private val printer = FakePrinter().start()
    private val app = GarmeNixApp.from(RuntimeEnvironment.getApplication()).apply {
        config.laravelHost = backend.url
        // A free port taken and released, so the service's local server can bind to it.
        config.serverPort = ServerSocket(0).use { it.localPort }
    }
    private val printerId = backend.addPrinter(
        mapOf("name" to "Counter", "type" to "receipt", "connection" to "lan", "ip_address" to "127.0.0.1", "port" to printer.port),
    ).id
    private var service: ServiceController<PrinterAgentService>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun stop() {
        service?.destroy()
        scope.cancel()
        backend.stop(); printer.close()
        app.laravelClient.close(); app.db.close()
    }

    /**
     * Each round drains the main looper, so main-thread work such as notification updates can run.
     * After the deadline the condition is checked once more, so a condition met during the last
     * sleep still passes.
     */
    private fun waitUntil(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            Thread.sleep(50)
        }
        return cond()
    }

    /**
     * Reads the text extra of the notification posted with id 1001.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1001)?.extras?.getCharSequence("android.text")?.toString()

    /** Starts the service as the app does and waits until its notification says it is running. */
    private fun startService(): PrinterAgentService {
        PrinterAgentService.start(app)
        val intent = shadowOf(app).nextStartedService
        // Drives the intent that PrinterAgentService.start issued through create and then
        // startCommand with flags 0 and start id 1.
        service = Robolectric.buildService(PrinterAgentService::class.java, intent).create().startCommand(0, 1)
        assertTrue(waitUntil { notificationText() == app.getString(R.string.notif_running) })
        return service!!.get()
    }

    /** How many test pages the printer stand-in has received. */
    private fun printed(bytes: ByteArray) = String(bytes, Charsets.ISO_8859_1).split("Android Printer Agent").size - 1

    /**
     * Returns the HTTP status code. The Authorization header is set only when auth is not null. If
     * nothing listens, a ConnectException is thrown.
     */
    private fun post(path: String, auth: String?): Int =
        (URL("http://127.0.0.1:${app.config.serverPort}$path").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            auth?.let { setRequestProperty("Authorization", it) }
            responseCode.also { disconnect() }
        }

    @Test
    fun jobQueuedInBackendIsPrintedAndAcked() {
        val svc = startService()
        val fg = shadowOf(svc).lastForegroundNotification
        assertEquals(app.getString(R.string.agent_name), fg.extras.getCharSequence("android.title").toString())
        assertEquals(R.drawable.ic_printer, fg.smallIcon.resId)
        assertEquals(app.identity.uuid, backend.agents().single().uuid)
        // Waits until the printer cache holds exactly the one printer registered with the backend.
        assertTrue(waitUntil { runBlocking { app.db.printerCacheDao().all() }.map { it.agentId } == listOf(printerId) })

        val jobId = backend.enqueueJob(printerId, "test")
        assertTrue(waitUntil { backend.acks().any { it.jobId == jobId } })
        assertEquals("success", backend.acks().single().status)
        assertTrue(printer.waitFor(5_000) { printed(it) == 1 })
        assertTrue(waitUntil { backend.heartbeats().isNotEmpty() })
        // The first heartbeat reports the local server port chosen above.
        assertEquals(app.config.serverPort, backend.heartbeats().first().second.lanPort)

        // The maintenance screen shows the running poller's state.
        val maintenance = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        assertTrue(waitUntil { maintenance.findViewById<TextView>(R.id.tv_diagnostics).text.contains("Poller: connected=true · jobs=1") })
    }

    @Test
    fun testPrintRouteNeedsServerKey() {
        startService()
        // A wrong key gets 401 without ever contacting the printer. An unknown printer id with the
        // right key gets 500.
        assertEquals(401, post("/test-print/$printerId", "Bearer wrong"))
        assertEquals(0, printer.connections)
        assertEquals(500, post("/test-print/99", "Bearer ${app.config.serverApiKey}"))
        assertEquals(200, post("/test-print/$printerId", "Bearer ${app.config.serverApiKey}"))
        assertTrue(printer.waitFor(5_000) { it.isNotEmpty() })
        service!!.destroy(); service = null
        // Destroying the service closes its local server, so the connection is refused.
        assertThrows(ConnectException::class.java) { post("/test-print/$printerId", "Bearer ${app.config.serverApiKey}") }
    }

    @Test
    fun bridgePrintQueuesAndSameKeyIsDuplicate() {
        startService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The bridge is the JavaScript interface that MainActivity registers on its WebView under
        // the name "GarmeNixAndroid".
        val bridge = shadowOf(main.findViewById<WebView>(R.id.webview)).getJavascriptInterface("GarmeNixAndroid") as GarmeNixBridge
        assertTrue(bridge.isAvailable())
        val job = """{"type":"test","printer_id":"$printerId","idempotency_key":"sale-1"}"""
        assertTrue(bridge.print(job).contains("\"status\":\"queued\""))
        assertTrue(printer.waitFor(10_000) { printed(it) == 1 })
        // The same idempotency key inside the window comes back as a duplicate without printing
        // again.
        assertTrue(bridge.print(job).contains("\"status\":\"duplicate\""))
        assertTrue(bridge.getHealthStatus().contains("\"service_running\":true"))
        service!!.destroy(); service = null
        // isAvailable follows the running service and turns false after it is destroyed.
        assertFalse(bridge.isAvailable())
    }

    @Test
    fun pollerAcksDuplicatesAndFailedPrints() {
        // One attempt per job, so the job for the missing printer fails and is acked without
        // retries.
        app.config.retryCount = 1
        startService()
        val first = backend.enqueueJob(printerId, "test", idempotencyKey = "k1")
        val again = backend.enqueueJob(printerId, "test", idempotencyKey = "k1")
        val missing = backend.enqueueJob("99", "test")
        assertTrue(waitUntil { backend.acks().size == 3 })
        val acks = backend.acks().associateBy { it.jobId }
        assertEquals("success", acks.getValue(first).status)
        // A duplicate is acked as a success, with "duplicate:" and the key source in error.
        assertEquals("success" to "duplicate:idempotency_key", acks.getValue(again).let { it.status to it.error })
        assertEquals("failed", acks.getValue(missing).status)
        assertTrue(acks.getValue(missing).error!!.contains("not found"))
    }

    @Test
    fun jobPendingWhenTheServiceStopsPrintsOnceThroughTheNextService() {
        app.config.retryDelayMs = 1_000
        // With paper out, the first attempt fails and the job stays pending. retryDelayMs of 1 s
        // sets when the next try would come.
        printer.setStatus(4, FakePrinter.PAPER_OUT)
        startService()
        backend.enqueueJob(printerId, "test")
        assertTrue(waitUntil { printer.connections == 1 })  // the first try failed: paper out
        service!!.destroy()
        val seen = printer.connections
        // No new connection during this wait shows that destroying the service stopped its lane's
        // retries.
        Thread.sleep(1_500)  // longer than the old lane's next retry
        assertEquals(seen, printer.connections)
        printer.setStatus(4, FakePrinter.PAPER_OK)
        startService()
        // The new service picks up the stored pending job and prints it exactly once.
        assertTrue(printer.waitFor { printed(it) == 1 })
        assertTrue(waitUntil { runBlocking { app.db.pendingJobDao().count() } == 0 })
        assertEquals(1, printed(printer.received()))
    }

    @Test
    fun heartbeatResyncsOnlyWhenPrintersRevisionChanges() {
        // Runs a Heartbeater by itself at a 100 ms interval with its own PrinterManager and queue.
        // Every resync request increments resyncs.
        val pm = PrinterManager(app.db)
        val resyncs = AtomicInteger()
        val hb = Heartbeater(app.laravelClient, PrintQueue(app.db, app.config, pm, scope), pm, app.config, scope,
            { resyncs.incrementAndGet() }, intervalMs = 100)
        hb.start()
        assertTrue(waitUntil { backend.heartbeats().size >= 3 })
        // Three beats and one resync: the first beat triggers one, and later beats with an
        // unchanged printers revision trigger none.
        assertEquals(1, resyncs.get())
        backend.addPrinter(mapOf("name" to "Bar", "connection" to "lan", "ip_address" to "127.0.0.1", "port" to printer.port))
        // Adding a printer changes the revision, so the next beat asks for a second resync and
        // later beats add no more.
        assertTrue(waitUntil { resyncs.get() == 2 })
        val beats = backend.heartbeats().size
        assertTrue(waitUntil { backend.heartbeats().size >= beats + 2 })
        assertEquals(2, resyncs.get())
        hb.stop()
    }
}
