/*
 * Drives the maintenance, logs and readiness screens against a local fake backend and a fake
 * printer socket. Each test seeds the app's database directly, then checks what the screens render
 * and what state each button leaves behind. The app's laravelHost is pointed at the fake backend
 * before any screen is built, so clients and screens talk to it. Screens fill in off the main
 * thread, so checks go through waitFor, which pumps the main looper until a condition holds. Both
 * fakes start as field initialisers and are stopped after every test.
 */
package com.garmenix.printer.agent.ui

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity
import com.garmenix.stubs.FakeBackend
import com.garmenix.stubs.FakePrinter
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MaintenanceScreensTest {
    private val backend = FakeBackend().start()
    private val printer = FakePrinter().start()
    /**
     * Setting the host here, before any activity exists, means every screen and client built later
     * reads the fake backend's URL.
     */
    private val app = GarmeNixApp.from(RuntimeEnvironment.getApplication()).apply { config.laravelHost = backend.url }
    private val db = app.db

    @After fun stop() { backend.stop(); printer.close() }

    /**
     * Polls up to 200 rounds, 50 ms apart, giving background work about 10 seconds. Each round
     * idles the main looper so posted UI updates run. On timeout it fails with the given label.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(50) }
        fail("timed out: $what")
    }

    private fun row(id: String, name: String, port: Int) = PrinterCacheEntity(id, "u-$id", name, "lan", "kitchen", "127.0.0.1",
        port, null, null, encoding = "CP874", widthCols = 48, paperWidth = "80", cutType = null, copies = 1, templateJson = null, updatedAt = 0)
    /**
     * A pending job routed to printer k1 with an empty JSON body.
     */
    private fun job(id: String) = PendingJobEntity(id, "k1", "receipt", null, "{}", 1)

    /** Opens [button]'s screen from Settings, as the user does. */
    private fun <T : Activity> fromSettings(button: Int, cls: Class<T>): T {
        // Builds Settings fresh and clicks the button, which only records the started intent. The
        // intent is checked, then used to build the target. The test therefore follows the real
        // navigation rather than creating the screen directly.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(button).performClick()
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Presses the positive button of the most recent dialog. Buttons that clear data behind a
     * confirmation only take effect after this.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(BUTTON_POSITIVE).performClick()

    @Test
    fun maintenanceShowsRealCountsAndEachClearChangesThem() {
        // Seeds two pending jobs, one dead letter, two idempotency keys and one cached printer.
        // Every count on screen is non-zero, so each clear below shows a visible change.
        runBlocking {
            listOf("j1", "j2").forEach { db.pendingJobDao().insert(job(it)) }
            db.deadLetterDao().insert(DeadLetterEntity("d1", "k1", "receipt", "{}", "paper out", 1))
            listOf("queue.j1", "receipt.r1").forEach { db.idempotencyDao().upsert(IdempotencyEntity(it, System.currentTimeMillis())) }
            db.printerCacheDao().upsert(listOf(row("k1", "Kitchen", printer.port)))
        }
        val m = fromSettings(R.id.btn_maintenance, MaintenanceActivity::class.java)
        val storage = m.findViewById<TextView>(R.id.tv_storage)
        // Waits until every given line appears somewhere in the storage text, so their order on
        // screen does not matter.
        fun shows(vararg lines: String) = waitFor(lines.joinToString()) { lines.all { it in storage.text.toString() } }
        // The dead-letter row is listed as job type, arrow, printer id and error, taken from the
        // entity seeded above.
        shows("คิวงานพิมพ์: 2", "Dead letters: 1", "• receipt → k1: paper out", "(idempotency): 2", "แคชเครื่องพิมพ์: 1")
        assertTrue(m.findViewById<TextView>(R.id.tv_diagnostics).text.contains("ร้าน: ${backend.url}"))

        // The plain dedup clear drops the count from 2 to 1 and the clear-all variant removes the
        // rest. Only clear-all and clear-queue need confirm() before the count changes.
        m.click(R.id.btn_clear_dlq); shows("Dead letters: 0")
        m.click(R.id.btn_clear_dedup); shows("(idempotency): 1")
        m.click(R.id.btn_clear_dedup_all); confirm(); shows("(idempotency): 0")
        m.click(R.id.btn_clear_queue); confirm(); shows("คิวงานพิมพ์: 0")
        m.click(R.id.btn_clear_cache); shows("แคชเครื่องพิมพ์: 0")
    }

    @Test
    fun probeAllListsCachedPrintersWithTheirStatus() {
        // Binding port 0 takes a free port, and closing the socket at once leaves a port nothing
        // listens on. This stands in as an unreachable printer.
        val closed = ServerSocket(0).use { it.localPort }
        runBlocking { db.printerCacheDao().upsert(listOf(row("k1", "Kitchen", printer.port), row("b1", "Bar", closed))) }
        val m = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        m.click(R.id.btn_probe)
        // Probing runs in the background, so the test waits for the results dialog before reading
        // it.
        waitFor("probe results") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val result = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Probe results", result.title)
        // The whole message is the assertion text, so a failure prints every probe line. A
        // reachable printer reports OK with a status byte; an unreachable one reports no response
        // from host:port.
        assertTrue(result.message.toString(), result.message.contains("k1 (127.0.0.1:${printer.port}): OK · status=0x16\n"))
        assertTrue(result.message.toString(), result.message.contains("b1 (127.0.0.1:$closed): no response from 127.0.0.1:$closed"))
    }

    @Test
    fun factoryResetWipesEverythingAndReturnsToPairing() {
        runBlocking {
            // Registering gives the agent a token, so the reset has an identity to wipe.
            app.laravelClient.register(null, 8080, "2.9.0-viewer")
            db.printerCacheDao().upsert(listOf(row("k1", "Kitchen", printer.port)))
            db.pendingJobDao().insert(job("j1"))
        }
        val m = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().get()
        m.click(R.id.btn_factory_reset); confirm()
        // Reset finishes asynchronously. peekNextStartedActivity does not consume the intent, so
        // the next line can still read it.
        waitFor("setup started") { shadowOf(m).peekNextStartedActivity() != null }
        assertEquals(SetupActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        assertTrue(m.isFinishing)
        assertFalse(app.identity.hasToken)
        // After reset the host is the empty string, the token is gone, and both the cache and the
        // queue are empty.
        assertEquals("", app.config.laravelHost)
        runBlocking { assertEquals(listOf(0, 0), listOf(db.printerCacheDao().all().size, db.pendingJobDao().count())) }
    }

    @Test
    fun logsShowAppLinesAndClearEmptiesThem() {
        // Clearing auth writes a warning through the app's logger, and the logs screen must show
        // it as its last line.
        app.laravelClient.clearAuth("logs screen check")
        val logs = fromSettings(R.id.btn_logs, LogActivity::class.java)
        val text = logs.findViewById<TextView>(R.id.tv_logs)
        assertTrue(text.text.toString(), text.text.endsWith("W/LaravelClient: [LaravelClient] cleared agent auth: logs screen check"))
        logs.click(R.id.btn_clear_logs)
        // After clearing, the view shows a fixed placeholder rather than going blank. Refresh then
        // picks up lines logged after the clear.
        assertEquals("(ยังไม่มีบันทึก)", text.text.toString())
        app.laravelClient.clearAuth("after clear")
        logs.click(R.id.btn_refresh_logs)
        assertTrue(text.text.endsWith("cleared agent auth: after clear"))
    }

    @Test
    fun readinessOpensOnItsBindingWithRealValues() {
        // The token is added to the fake backend so the claim below succeeds and returns a uuid
        // and an API token.
        backend.addPairingToken("TOKEN12345")
        // What ClaimAgent saves before it opens this screen.
        val claim = runBlocking { app.laravelClient.claim(backend.url, "TOKEN12345", "Front", "android", "2.9.0-viewer", null, 8080) }!!
        app.identity.adoptIdentity(claim.uuid, claim.apiToken, claim.isApproved, claim.agentName)
        app.config.printerEnabled = true
        runBlocking { db.printerCacheDao().upsert(listOf(row("k1", "Kitchen", printer.port))) }

        val r = Robolectric.buildActivity(ReadinessActivity::class.java).setup().get()
        fun text(id: Int) = r.findViewById<TextView>(id).text.toString()
        // The printer card fills in asynchronously from the cache, so the test waits for the name
        // before checking the other fields.
        waitFor("printer card") { text(R.id.tv_printer_name) == "Kitchen" }
        assertEquals("● เชื่อมต่อแล้ว · ${backend.url}", text(R.id.tv_connected))
        assertTrue(text(R.id.tv_subtitle).startsWith("เชื่อมต่อกับ Front แล้ว"))
        // The config line reports the service as on, because printerEnabled was set above, along
        // with a 2000 ms poll interval and the configured server port.
        assertEquals("บริการพิมพ์: เปิด · ดึงงานทุก 2000 ms · พอร์ต ${app.config.serverPort}", text(R.id.tv_config))
        // Built from the cached row: type upper-cased, host:port, station, and paper width with
        // mm. For example, lan, kitchen and 80 become this exact text.
        assertEquals("LAN 127.0.0.1:${printer.port} · kitchen · 80mm", text(R.id.tv_printer_detail))

        r.click(R.id.btn_test)
        // The test page reaches the fake printer as raw bytes. ISO-8859-1 maps each byte to one
        // char, so the ASCII title can be found whatever encoding the rest uses.
        waitFor("test page") { String(printer.received(), Charsets.ISO_8859_1).contains("Android Printer Agent") }
        waitFor("printed toast") { ShadowToast.getTextOfLatestToast() == "✓ พิมพ์ทดสอบ \"Kitchen\" แล้ว" }
        // Secondary opens the printer list and leaves the screen open. Primary returns to
        // MainActivity and finishes this screen.
        r.click(R.id.btn_secondary)
        assertEquals(PrintersListActivity::class.java.name, shadowOf(r).nextStartedActivity.component!!.className)
        r.click(R.id.btn_primary)
        assertEquals(MainActivity::class.java.name, shadowOf(r).nextStartedActivity.component!!.className)
        assertTrue(r.isFinishing)
    }
}
