/*
 * Drives the device-discovery screen and the printer dashboard under Robolectric, against a fake
 * backend and a fake network printer on local sockets. It checks that taps reach the backend or
 * the printer and that the screens report the outcome. Each test instance starts its own backend
 * and printer in field initializers and stops them in stop(). The app's host points at the backend
 * before any screen is built. Background work is awaited by waitFor, which drains the main looper
 * and then polls a condition. dashboard() seeds the backend and the printer cache, so
 * PrintersListActivity opens with one reachable printer and one on a closed port.
 */
package com.garmenix.printer.agent.ui

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.stubs.FakeBackend
import com.garmenix.stubs.FakePrinter
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class PrinterScreensTest {
    private val backend = FakeBackend().start()
    private val printer = FakePrinter().start()
    /**
     * The port of an ephemeral socket that is closed at once, so nothing in this test listens on
     * it; it serves as the unreachable printer.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    /**
     * Points the app's backend host at the fake backend before any activity exists, so the
     * printers and agents the screens create land in the fake backend.
     */
    private val app = GarmeNixApp.from(RuntimeEnvironment.getApplication()).apply { config.laravelHost = backend.url }

    @After fun stop() { backend.stop(); printer.close() }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Allows up to 200 rounds of idle, check and a 50 ms sleep, about 10 s, before failing.
        // Idling first lets results that were posted to the main thread run before cond is read,
        // so a condition that already holds returns after the first idle without sleeping.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(50) }
        fail("timed out: $what")
    }

    /**
     * Collects EditTexts depth-first in child order, so index 0 and 1 are the first and second
     * fields as laid out. A view that is neither an EditText nor a ViewGroup adds nothing.
     */
    private fun View.edits(): List<EditText> =
        if (this is EditText) listOf(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).edits() } }.orEmpty()

    /**
     * Robolectric runs no layout pass by itself, so the list is measured and laid out in a 1000 x
     * 4000 box to bind and attach its rows. Only rows that fit in that box come back.
     */
    private fun RecyclerView.rows() = apply { measure(0, 0); layout(0, 0, 1000, 4000) }.let { rv -> (0 until childCount).map { rv.getChildAt(it) } }
    /**
     * Matching on the name followed by two spaces and a middle dot keeps "Kitchen" from also
     * matching the "Kitchen 2" row. first throws when no row matches.
     */
    private fun RecyclerView.row(name: String) = rows().first { it.findViewById<TextView>(R.id.tv_name).text.startsWith("$name  ·") }

    /**
     * The discovery screen's dialogs are AppCompat ones, which ShadowAlertDialog does not return.
     * The cast fails if the latest dialog is of another type.
     */
    private fun appcompatDialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    @Test
    fun discoveryAddsManualIpAsKitchenPrinterAndBlocksClosedPort() {
        val screen = Robolectric.buildActivity(DiscoveryActivity::class.java).setup()
        val disc = screen.get()
        val rv = disc.findViewById<RecyclerView>(R.id.rv_devices)
        fun addByIp(port: Int) {
            disc.findViewById<View>(R.id.btn_manual_add).performClick()
            // Fills the manual-add dialog's fields in layout order: the IP first, then the port.
            appcompatDialog().apply { window!!.decorView.edits().let { it[0].setText("127.0.0.1"); it[1].setText("$port") } }
                .getButton(BUTTON_POSITIVE).performClick()
            // Lets the new entry be bound before the rows are read.
            shadowOf(Looper.getMainLooper()).idle()
            // A manually added device is expected as the first row.
            val top = rv.rows().first()
            assertEquals("LAN 127.0.0.1:$port", top.findViewById<TextView>(R.id.tv_target).text)
            top.findViewById<View>(R.id.btn_add_kitchen).performClick()
            // Confirming starts the create call off the main thread, so the caller waits on the
            // backend afterwards.
            appcompatDialog().getButton(BUTTON_POSITIVE).performClick()
        }

        // The fake printer's own port passes the connection check, so exactly one printer reaches
        // the backend.
        addByIp(printer.port)
        waitFor("printer created") { backend.printers().isNotEmpty() }
        val created = backend.printers().single()
        // Only the IP and port were typed. The name, kitchen role, lan type and paper value come
        // from the app.
        assertEquals(listOf("Kitchen Printer", "kitchen", "lan", "127.0.0.1", printer.port, "80"),
            listOf(created.name, created.role, created.type, created.ip, created.port, created.paper))
        // Adding the printer also left one agent in the backend, carrying this app's identity
        // uuid.
        assertEquals(app.identity.uuid, backend.agents().single().uuid)
        waitFor("added toast") { ShadowToast.getTextOfLatestToast()?.startsWith("✓ เพิ่ม \"Kitchen Printer\" แล้ว") == true }

        // Keeps the current dialog so the wait below can tell the next one by identity.
        val before = ShadowDialog.getLatestDialog()
        // The closed port fails the connection check. A dialog with the failure message appears,
        // and the backend still holds one printer.
        addByIp(closedPort)
        waitFor("blocked dialog") { ShadowDialog.getLatestDialog() !== before }
        val blocked = appcompatDialog()
        assertTrue(blocked.findViewById<TextView>(android.R.id.message)!!.text.startsWith("เชื่อมต่อ 127.0.0.1:$closedPort ไม่ได้"))
        assertEquals(1, backend.printers().size)

        // A LAN scan keeps the manual entries. The screen is destroyed first, so the scan's coroutine never
        // starts and no network is probed.
        screen.destroy()
        disc.findViewById<View>(R.id.btn_scan).performClick()
        // The two rows are the two manual entries, one from each addByIp call.
        assertEquals(2, rv.adapter!!.itemCount)
    }

    /** The service's sync, as the dashboard finds it: two printers from the backend in the cache. */
    private fun dashboard(): PrintersListActivity {
        // Registers the agent with the fake backend before printers are added and fetched for it.
        runBlocking { app.laravelClient.register(null, 8080, "2.9.0-viewer") }
        fun lan(name: String, role: String, port: Int) =
            backend.addPrinter(mapOf("name" to name, "type" to role, "connection" to "lan", "ip_address" to "127.0.0.1", "port" to port))
        // Kitchen answers on the fake printer's port, while Bar points at the closed port, so the
        // probe test sees both outcomes.
        lan("Kitchen", "kitchen", printer.port); lan("Bar", "receipt", closedPort)
        // The !! fails the test with a NullPointerException if the fetch gives null.
        runBlocking { PrinterManager(app.db).setRemote(app.laravelClient.fetchMyPrinters()!!.printers) }
        return Robolectric.buildActivity(PrintersListActivity::class.java).setup().get().also { a ->
            waitFor("rows") { a.items.size == 2 }
            assertEquals("เครื่องพิมพ์ 2 เครื่อง", a.binding.tvSummary.text)
        }
    }

    @Test
    fun dashboardTestPrintReachesPrinterAndProbeShowsStatus() {
        val act = dashboard()
        val rv = act.binding.rvPrinters
        rv.row("Kitchen").findViewById<View>(R.id.btn_test).performClick()
        // Decoding as ISO-8859-1 maps each byte to one char, so ESC/POS control bytes cannot break
        // the search for the test-page text.
        waitFor("test page") { String(printer.received(), Charsets.ISO_8859_1).contains("Android Printer Agent") }
        waitFor("printed toast") { ShadowToast.getTextOfLatestToast() == "✓ พิมพ์ทดสอบ \"Kitchen\" แล้ว" }

        // Makes the fake printer report paper out to the next status query, which the probe dialog
        // then shows.
        printer.setStatus(4, FakePrinter.PAPER_OUT)
        rv.row("Kitchen").findViewById<View>(R.id.btn_probe).performClick()
        waitFor("probe dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).let {
            assertEquals("Kitchen", it.title)
            // The message is also passed as the assertion text, so a failure prints what the
            // dialog actually said.
            assertTrue(it.message.toString(), it.message.endsWith("OK · status=0x16 · CRITICAL: paper out"))
        }
        rv.row("Bar").findViewById<View>(R.id.btn_probe).performClick()
        // The Kitchen dialog is still the latest until the new one opens, so the wait keys on the
        // failure title.
        waitFor("closed probe dialog") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "เชื่อมต่อเครื่องพิมพ์ไม่ได้" }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("no response from 127.0.0.1:$closedPort"))
    }

    @Test
    fun dashboardRenameChangeTypeAndDeleteReachBackendAndList() {
        val act = dashboard()
        val rv = act.binding.rvPrinters
        // Opens a row's manage menu and taps an item by index. In this test, 0 renames, 1 changes
        // the type and 2 deletes.
        fun manage(name: String, which: Int): AlertDialog {
            rv.row(name).findViewById<View>(R.id.btn_manage).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        // single() fails unless the rename dialog holds exactly one text field.
        manage("Kitchen", 0).apply { shadowOf(this).view.edits().single().setText("Kitchen 2") }.getButton(BUTTON_POSITIVE).performClick()
        waitFor("renamed") { act.items.any { it.name == "Kitchen 2" } }
        assertTrue(backend.printers().any { it.name == "Kitchen 2" })

        // Picks the first type in the list; the test expects it to set the role to receipt.
        manage("Kitchen 2", 1).apply { shadowOf(this).clickOnItem(0) }.getButton(BUTTON_POSITIVE).performClick()
        waitFor("type changed") { act.items.single { it.name == "Kitchen 2" }.role == "receipt" }
        assertEquals("receipt", backend.printers().single { it.name == "Kitchen 2" }.role)

        manage("Bar", 2).getButton(BUTTON_POSITIVE).performClick()
        waitFor("deleted") { act.items.size == 1 }
        // After the rename and the delete, only the renamed printer is left in the backend.
        assertEquals(listOf("Kitchen 2"), backend.printers().map { it.name })
        assertEquals("ลบเครื่องพิมพ์แล้ว", ShadowToast.getTextOfLatestToast())
    }
}
