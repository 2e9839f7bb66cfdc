/*
 * Exercises the pairing screen end to end against a fake backend. Every accepted input form must
 * use up its one-time token, store the host and an approved identity, and hand off to
 * MainActivity. Every rejected form must give its own toast and leave the screen open. Results are
 * read through toasts: toastOf records the toast count before an action and waits for it to grow.
 * The app is looked up through a getter, so checks see config and identity as the screen left
 * them.
 */
package com.garmenix.printer.agent.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import com.garmenix.stubs.FakeBackend
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val backend = FakeBackend().start()
    private val app get() = GarmeNixApp.from(RuntimeEnvironment.getApplication())

    @After fun stop() = backend.stop()

    /**
     * Up to 200 rounds of idling the main looper, 25 ms apart, about 5 seconds, before failing.
     */
    private fun await(cond: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(25) }
        throw AssertionError("timed out")
    }

    private fun setup() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    /** Runs [action] and gives the text of the toast it leads to. */
    private fun toastOf(action: () -> Unit): String {
        // Comparing counts rather than the latest text still catches a message that repeats the
        // previous toast's words.
        val n = ShadowToast.shownToastCount()
        action()
        await { ShadowToast.shownToastCount() > n }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /**
     * Types the text into the code field and taps connect, returning the toast that follows.
     */
    private fun SetupActivity.enter(text: String) = toastOf {
        binding.etCode.setText(text)
        binding.btnConnectCode.performClick()
    }

    /** The claim consumed [token], stored the shop's identity and host, and handed on to the POS screen. */
    private fun SetupActivity.assertPaired(token: String) {
        // The token must be spent on the backend and the printer service must stay off. The newest
        // agent registered on the backend must be this device.
        assertFalse(backend.isPairingTokenUnused(token))
        assertTrue(isFinishing)
        assertEquals(backend.url, app.config.laravelHost)
        assertFalse(app.config.printerEnabled)
        assertTrue(app.identity.hasToken && app.identity.approved)
        assertEquals(app.identity.uuid, backend.agents().last().uuid)
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
    }

    @Test
    fun pairCodeTypedOnPairingScreenEndsOnPosScreenWithShopUrl() {
        backend.addPairCode("ABC123", "TOKEN12345")
        app.config.centralUrl = backend.url
        val setup = setup()
        // The stored code is ABC123, so pairing with " abc-123 " shows that spaces, case and the
        // dash are ignored. The code is resolved through the central URL.
        assertEquals("เชื่อมร้านสำเร็จ ✓ (เครื่องนี้ไม่มีเครื่องพิมพ์)", setup.enter(" abc-123 "))
        // Peeking leaves the intent queued for assertPaired to consume; this copy is used to build
        // the POS screen.
        val next = shadowOf(setup).peekNextStartedActivity()
        setup.assertPaired("TOKEN12345")
        // The agent registers on the backend with the viewer app key.
        assertEquals("viewer", backend.agents().single().appKey)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // The POS screen opens on the host stored during pairing.
        assertEquals(backend.url, shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun codeAtHostTokenWithUrlLinksAndQrScanEachPair() {
        backend.addPairingToken("TOKENBBBBB")
        // Each fresh screen pairs through a different input form: a bare token with the URL in the
        // advanced field, an app-scheme link with an encoded host, an http link, and
        // code@host:port. Lower-case tokens still pair.
        setup().apply { binding.etUrl.setText(backend.url); enter("tokenbbbbb") }.assertPaired("TOKENBBBBB")

        backend.addPairingToken("TOKENCCCCC")
        setup().apply { enter("garmenix://pair?host=${Uri.encode(backend.url)}&token=tokenccccc") }.assertPaired("TOKENCCCCC")

        backend.addPairingToken("TOKENDDDDD")
        setup().apply { enter("${backend.url}/pair?host=${backend.url}/&token=TOKENDDDDD") }.assertPaired("TOKENDDDDD")

        backend.addPairCode("XYZ789", "TOKENAAAAA")
        setup().apply { enter("xyz789@127.0.0.1:${backend.port}/") }.assertPaired("TOKENAAAAA")

        // QR: the scanner screen's answer comes back as the activity result ScanContract parses.
        backend.addPairingToken("TOKENEEEEE")
        val scan = setup()
        scan.binding.btnScanQr.performClick()
        // The scan button asks the barcode library's CaptureActivity for a result. A cancelled
        // result leaves the screen open; the second scan returns the link in the SCAN_RESULT
        // extra.
        val asked = shadowOf(scan).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, asked.intent.component!!.className)
        shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        assertFalse(scan.isFinishing)
        scan.binding.btnScanQr.performClick()
        val again = shadowOf(scan).nextStartedActivityForResult.intent
        toastOf { shadowOf(scan).receiveResult(again, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "garmenix://pair?host=${Uri.encode(backend.url)}&token=TOKENEEEEE")) }
        scan.assertPaired("TOKENEEEEE")
    }

    @Test
    fun emptyWrongUnreachableInputsGiveTheirMessagesAndTestButtonChecksServer() {
        app.config.centralUrl = backend.url
        val s = setup()
        val bad = "รหัสไม่ถูกต้องหรือหมดอายุ"
        // Blank input gets its own prompt. An unknown code, a 5-char code, a bad character and a
        // link without a token all get the same rejection text.
        assertEquals("กรุณากรอกรหัสจับคู่", s.enter("   "))
        assertEquals(bad, s.enter("ZZZ999"))
        assertEquals(bad, s.enter("12345"))
        assertEquals(bad, s.enter("AB@"))
        assertEquals(bad, s.enter("garmenix://pair?host=${backend.url}"))
        // A well-formed link with a token the backend does not know gets a different message from
        // malformed input.
        assertEquals("Pairing failed — รหัสหมดอายุหรือไม่ใช่รหัส Viewer", s.enter("${backend.url}/p?host=${backend.url}&token=NOSUCHTOKN"))
        // Starting and then stopping a fake backend yields a URL that refuses connections, used
        // for the unreachable-server cases.
        val gone = FakeBackend().start().also { it.stop() }.url
        app.config.centralUrl = gone
        assertEquals("เชื่อมต่อเซิร์ฟเวอร์กลางไม่ได้", s.enter("ABC123"))

        // A 10-char token with no URL opens the advanced section and asks for the URL; the toggle closes it again.
        assertEquals(View.GONE, s.binding.layoutAdvanced.visibility)
        // A 10-char token alone cannot pair, so the screen reveals the advanced section and
        // relabels its toggle.
        assertEquals("รหัส 10 หลักต้องกรอก URL ในขั้นสูงด้วย", s.enter("TOKEN12345"))
        assertEquals(View.VISIBLE, s.binding.layoutAdvanced.visibility)
        assertEquals("ซ่อนการตั้งค่าขั้นสูง", s.binding.btnAdvancedToggle.text)
        s.binding.btnAdvancedToggle.performClick()
        assertEquals(View.GONE, s.binding.layoutAdvanced.visibility)
        // A scan result that is no pairing link gets its own message.
        val scanned = toastOf {
            s.binding.btnScanQr.performClick()
            shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "hello"))
        }
        assertEquals("QR นี้ไม่ใช่ pairing token ของ GarmeNix", scanned)

        // Test connection: a good URL stays stored, a dead one is reported and the previous host kept.
        fun test(url: String) = toastOf { s.binding.etUrl.setText(url); s.binding.btnTest.performClick() }
        assertEquals("กรุณากรอก Server URL", test(" "))
        // The trailing slash is dropped before the URL is stored as laravelHost.
        assertEquals("Connected ✓", test(backend.url + "/"))
        assertEquals(backend.url, app.config.laravelHost)
        assertEquals("Connection failed", test(gone))
        // A failed test keeps the last good host, leaves the button enabled, and stores no
        // identity.
        assertEquals(backend.url, app.config.laravelHost)
        assertTrue(s.binding.btnTest.isEnabled)
        assertFalse(app.identity.hasToken)
        assertFalse(s.isFinishing)
    }
}
