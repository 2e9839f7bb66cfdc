/*
 * Exercises SettingsActivity under Robolectric, with the backend host pointed at a fake backend:
 * the values it shows, the connection test, saving and the restart of PrinterAgentService,
 * unpairing, and navigation. paired() writes the host and a pairing into app state before each
 * activity is built, so the screen shows them on creation. Connection tests and saves report
 * through toasts after background work, and toastOf waits for a new one. Started and stopped
 * services and activities are read from Robolectric's shadow queues, and each read takes one entry
 * off.
 */
package com.garmenix.printer.agent.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.printer.agent.service.PrinterAgentService
import com.garmenix.stubs.FakeBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val backend = FakeBackend().start()
    /**
     * Getters, so each use reads the current test's application; Robolectric makes a new one for
     * every test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val app get() = GarmeNixApp.from(ctx)

    @After fun stop() = backend.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun paired(): SettingsActivity {
        app.config.laravelHost = backend.url
        // The first three values show up below as the UUID, the masked token and the approved
        // flag.
        app.identity.adoptIdentity("dev-1", "gnx_abcd1234", true, "Till 1")
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun SettingsActivity.edit(id: Int, v: String) = findViewById<EditText>(id).setText(v)

    private fun toastOf(action: () -> Unit): String {
        val n = ShadowToast.shownToastCount()
        action()
        // Counting toasts, rather than reading the latest text, also catches a toast whose text
        // matches the previous one. The wait lasts up to 200 × 25 ms, about 5 s.
        repeat(200) { idle(); if (ShadowToast.shownToastCount() > n) return ShadowToast.getTextOfLatestToast().toString(); Thread.sleep(25) }
        throw AssertionError("no toast")
    }

    /**
     * Class name of the service an intent targets; null when no intent was queued.
     */
    private fun service(i: Intent?) = i?.component?.className

    @Test
    fun fieldsShowStoredValuesTestAndSaveRestartServiceByPrinterSwitch() {
        val s = paired()
        assertEquals(backend.url, s.text(R.id.et_url))
        // The test never sets this field, so it shows the config's value as found.
        assertEquals("https://central.example", s.text(R.id.et_central))
        assertEquals("2000", s.text(R.id.et_poll))
        assertEquals("UUID: dev-1", s.text(R.id.tv_uuid))
        // Only the last four characters of the token are shown, after an ellipsis: "gnx_abcd1234"
        // becomes "…1234".
        assertEquals("Token: …1234", s.text(R.id.tv_token))
        assertEquals("Approved: yes", s.text(R.id.tv_approved))
        assertEquals("● เชื่อมต่อแล้ว", s.text(R.id.tv_store_status))
        assertEquals(ContextCompat.getColor(s, R.color.success_green), s.findViewById<TextView>(R.id.tv_store_status).currentTextColor)
        assertEquals("เชื่อมต่อสำเร็จ ✓", toastOf { s.click(R.id.btn_test) })
        // A backend that is started and stopped at once gives a URL where nothing answers, so the
        // connection test fails.
        s.edit(R.id.et_url, FakeBackend().start().also { it.stop() }.url)
        assertEquals("เชื่อมต่อไม่สำเร็จ", toastOf { s.click(R.id.btn_test) })
        // A connection test does not store the URL it tried; the saved host is unchanged.
        assertEquals(backend.url, app.config.laravelHost)

        // These inputs check how save cleans them up. The trailing slash is dropped from the
        // stored host. The non-numeric timeout ends up as 8000. The blank central URL leaves the
        // previous value in place.
        s.edit(R.id.et_url, backend.url + "/")
        s.edit(R.id.et_poll, "5000")
        s.edit(R.id.et_timeout, "abc")
        s.edit(R.id.et_central, "")
        s.findViewById<CompoundButton>(R.id.sw_printer).isChecked = true
        assertEquals("บันทึกแล้ว — เริ่มบริการใหม่", toastOf { s.click(R.id.btn_save) })
        // With the printer switch on, save stops and then starts the service, which restarts it.
        assertEquals(PrinterAgentService::class.java.name, service(shadowOf(ctx).nextStoppedService))
        assertEquals(PrinterAgentService::class.java.name, service(shadowOf(ctx).nextStartedService))
        assertTrue(s.isFinishing)
        assertEquals(backend.url, app.config.laravelHost)
        assertEquals(5000L, app.config.pollIntervalMs)
        assertEquals(8000L, app.config.timeoutMs)
        assertEquals("https://central.example", app.config.centralUrl)
        assertTrue(app.config.printerEnabled)

        // A fresh screen is used, because the first one is finishing after its save.
        val off = paired()
        off.findViewById<CompoundButton>(R.id.sw_printer).isChecked = false
        assertEquals("บันทึกแล้ว — โหมดไม่มีเครื่องพิมพ์ (ปิดบริการพิมพ์)", toastOf { off.click(R.id.btn_save) })
        assertEquals(PrinterAgentService::class.java.name, service(shadowOf(ctx).nextStoppedService))
        // The earlier start was already taken off the queue above, so null means this save started
        // no service.
        assertNull(shadowOf(ctx).nextStartedService)
        assertFalse(app.config.printerEnabled)
    }

    @Test
    fun saveWhileConnectionTestRunsKeepsTheSavedHost() {
        paired()
        val other = FakeBackend().start()
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        screen.get().edit(R.id.et_url, other.url)
        screen.get().click(R.id.btn_test)
        // Saves at once, while the connection test against the other backend is still running.
        screen.get().click(R.id.btn_save)
        screen.destroy()  // closing the screen cancels the test still in flight
        // Idles for about a second, so a late result from the cancelled test would have run before
        // the host is checked.
        repeat(40) { idle(); Thread.sleep(25) }
        assertEquals(other.url, app.config.laravelHost)
        other.stop()
    }

    @Test
    fun unpairWipesPairingAndReturnsToPairingScreen() {
        val s = paired()
        val uuid = app.identity.uuid
        s.click(R.id.btn_unpair)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Declining keeps the pairing: the token is still there.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(app.identity.hasToken)
        s.click(R.id.btn_unpair)
        assertEquals("ยกเลิกการเชื่อมแล้ว", toastOf { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() })
        assertEquals(PrinterAgentService::class.java.name, service(shadowOf(ctx).nextStoppedService))
        assertFalse(app.identity.hasToken || app.identity.approved)
        // Unpairing clears the token, the approval and the host, but keeps the device uuid.
        assertEquals(uuid, app.identity.uuid)
        assertEquals("", app.config.laravelHost)
        val next = shadowOf(s).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK with NEW_TASK starts the pairing screen in a cleared task, so settings is not
        // left underneath it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(s.isFinishing)
    }

    @Test
    fun buttonsOpenTheirScreensAndAdvancedSectionToggles() {
        val s = paired()
        for ((id, screen) in listOf(R.id.btn_maintenance to MaintenanceActivity::class.java, R.id.btn_logs to LogActivity::class.java,
            R.id.btn_discover to DiscoveryActivity::class.java, R.id.btn_printers to PrintersListActivity::class.java,
            R.id.btn_repair to SetupActivity::class.java)) {
            s.click(id)
            val next = shadowOf(s).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            // Resolving the intent proves the target activity is declared in the manifest, not
            // just named in code.
            assertNotNull(ctx.packageManager.resolveActivity(next, 0))
        }
        assertTrue(s.isFinishing) // re-pair closes settings
        val content = s.findViewById<View>(R.id.ll_advanced_content)
        // The advanced section starts hidden. The first click shows it and flips the chevron, and
        // the second hides it again.
        s.click(R.id.ll_advanced_header)
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals("▲", s.text(R.id.tv_advanced_chevron))
        s.click(R.id.ll_advanced_header)
        assertEquals(View.GONE, content.visibility)

        // A new screen is used, since the repair button has already finished s.
        val t = paired()
        t.click(R.id.btn_close)
        assertTrue(t.isFinishing)
    }
}
