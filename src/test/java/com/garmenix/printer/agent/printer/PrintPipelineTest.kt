/*
 * Runs jobs end to end, from PrintQueue through PrinterManager to the LAN, USB, Bluetooth and
 * built-in drivers, and checks the bytes each device receives. FakePrinter servers take LAN
 * output. A USB connection shadow records bulk transfers, a shadow RFCOMM socket collects
 * Bluetooth output, and a bound service stub collects built-in output. setUp wires the queue to
 * the manager and copies each jobDoneFlow event into done, which await polls. Each test registers
 * printers with remote before it submits jobs.
 */
package com.garmenix.printer.agent.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.hardware.usb.*
import android.os.Looper
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.escpos.EscPos
import com.garmenix.printer.agent.escpos.RasterEncoder
import com.garmenix.printer.agent.escpos.TemplateInterpreter
import com.garmenix.printer.agent.poller.NextJobPayload
import com.garmenix.printer.agent.poller.RemotePrinter
import com.garmenix.printer.agent.printer.driver.BluetoothDriver
import com.garmenix.printer.agent.printer.driver.BuiltinPrinterRouter
import com.garmenix.printer.agent.printer.driver.UsbDriver
import com.garmenix.printer.agent.queue.JobDoneEvent
import com.garmenix.printer.agent.queue.PrintQueue
import com.garmenix.printer.agent.util.LogBuffer
import com.garmenix.stubs.FakePrinter
import com.imin.printerlib.IminPrintService
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.*
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Print jobs through PrintQueue → PrinterManager → drivers, built as PrinterAgentService builds them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintPipelineTest.UsbSink::class])
class PrintPipelineTest {
    /** Robolectric's USB connection, keeping what bulkTransfer sends to the device. */
    @Implements(UsbDeviceConnection::class)
    class UsbSink : ShadowUsbDeviceConnection() {
        /**
         * Every bulk transfer is appended to one shared stream and reported as fully written. The
         * stream lives in a companion object and so outlives each test, which is why setUp resets
         * it.
         */
        @Implementation
        public override fun bulkTransfer(ep: UsbEndpoint?, buf: ByteArray, off: Int, len: Int, timeout: Int): Int {
            synchronized(sent) { sent.write(buf, off, len) }
            return len
        }
        companion object { val sent = ByteArrayOutputStream() }
    }

    /**
     * Both getters look the application up on each use, so every test uses its own application and
     * GarmeNixApp.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val g get() = GarmeNixApp.from(app)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * A concurrent map, because a coroutine on Dispatchers.Default writes it while the test thread
     * reads it.
     */
    private val done = ConcurrentHashMap<String, JobDoneEvent>()
    private val fakes = mutableListOf<FakePrinter>()
    private lateinit var mgr: PrinterManager
    private lateinit var queue: PrintQueue

    @Before fun setUp() {
        // A 20 ms retry delay keeps jobs that keep failing from slowing the tests.
        g.config.retryDelayMs = 20
        mgr = PrinterManager(g.db, usbDriver = UsbDriver(app), builtinRouter = BuiltinPrinterRouter(app),
            bluetoothDriver = BluetoothDriver(app), appContext = app)
        queue = PrintQueue(g.db, g.config, mgr, scope)
        // UNDISPATCHED runs the collector up to its first suspension before launch returns, so it
        // is subscribed before any job is enqueued.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { queue.jobDoneFlow.collect { done[it.jobId] = it } }
        synchronized(UsbSink.sent) { UsbSink.sent.reset() }
    }

    @After fun tearDown() { scope.cancel(); fakes.forEach { it.close() } }

    private fun fake() = FakePrinter().start().also { fakes += it }
    /**
     * A LAN printer on loopback with character code table 21 and drawer opening on. mode chooses
     * text or raster rendering, and cut sets the cut type, which is null unless given.
     */
    private fun lan(id: String, port: Int, mode: String = "text", cut: String? = null) = RemotePrinter(null, id, id, "lan",
        ip = "127.0.0.1", port = port, characterCodeTable = 21, cutType = cut, openDrawer = true, renderMode = mode)
    private fun remote(vararg p: RemotePrinter) = runBlocking { mgr.setRemote(p.toList()) }
    private fun submit(id: String, printer: String, type: String, data: String = "{}") = runBlocking {
        queue.enqueue(NextJobPayload(id, type, printer, data = Json.parseToJsonElement(data).jsonObject))
    }
    /**
     * Up to 600 rounds of 50 ms, about 30 seconds in all. Each round drains the main looper so
     * that work posted to the main thread can run. On timeout the test fails and names the ids
     * still missing.
     */
    private fun await(vararg ids: String) {
        repeat(600) { shadowOf(Looper.getMainLooper()).idle(); if (ids.all { done.containsKey(it) }) return; Thread.sleep(50) }
        fail("not done: ${ids.filterNot { done.containsKey(it) }}")
    }

    @Test fun lanReceiptWithCommandsKitchenAndRasterReceiptArriveAsEscPos() {
        val rc = fake(); val kit = fake(); val ras = fake()
        // Receipt printer with a partial cut, a kitchen printer with defaults, and a raster-mode
        // printer with a partial cut.
        remote(lan("rcpt", rc.port, cut = "partial"), lan("kit", kit.port), lan("ras", ras.port, "raster", "partial"))
        val receipt = { extra: String -> """{"store":{"name":"ร้านข้าวมันไก่"},"doc":{"no":"INV-001"},"commands":[{"op":"bold","on":true},
            {"op":"line","value":"{{store.name}}"},{"op":"bold","on":false},{"op":"qr","value":"{{doc.no}}"}$extra]}""" }
        // Only r1 appends a barcode op. The assertions below show that neither QR nor barcode
        // bytes appear, because the commands are not run.
        submit("r1", "rcpt", "receipt", receipt(""",{"op":"barcode","value":"{{doc.no}}"}"""))
        submit("r2", "ras", "receipt", receipt(""))
        submit("k1", "kit", "kitchen", """{"order_no":"A12","order_type_label":"ทานที่ร้าน","context_label":"5",
            "data":[{"name":"ข้าวผัดกุ้ง","amount":2}]}""")
        await("r1", "r2", "k1")
        assertTrue(done.values.toString(), done.values.all { it.success })

        // JobRenderer's receipt (the template renderer is off, so the commands are not run); then the
        // drawer kick (receipt + open_drawer), feed, partial cut.
        val tail = b(0x1B, 0x70, 0, 0x78, 0xF0, 0x1B, 0x64, 8, 0x1B, 0x6D)
        // The fake printer receives bytes asynchronously, so the test waits for the expected
        // ending before reading.
        rc.waitFor(5_000) { it.endsWith(tail) }
        val r = rc.received()
        listOf(cp("ร้านข้าวมันไก่"), cp("INV-001"), cp("ใบเสร็จรับเงิน"), tail).forEach { assertTrue(r.has(it)) }
        assertFalse(r.has(qr("INV-001")) || r.has(b(0x1D, 0x6B)))
        // render_mode=raster: HtmlRasterizer has no WebView renderer here, so the same native bytes print instead.
        ras.waitFor(5_000) { it.endsWith(tail) }
        // Identical bytes on both printers show that the raster job fell back to the native text
        // output.
        assertArrayEquals(r, ras.received())
        assertTrue(LogBuffer.snapshot().any { "[Raster] ras render" in it && "fallback native" in it })

        // JobRenderer kitchen slip: title, station, item with qty; full cut and no drawer kick.
        kit.waitFor(5_000) { it.endsWith(b(0x1B, 0x64, 8, 0x1B, 0x69)) }
        val k = kit.received()
        listOf(cp("** ใบสั่งอาหาร **"), cp("ทานที่ร้าน / โต๊ะ 5"), cp("ข้าวผัดกุ้ง"), cp("x2")).forEach { assertTrue(k.has(it)) }
        assertTrue(k.endsWith(b(0x1B, 0x64, 8, 0x1B, 0x69)) && !k.has(b(0x1B, 0x70)))
    }

    @Test fun usbBluetoothAndBuiltinJobsReachTheirDevices() {
        val usb = app.getSystemService(UsbManager::class.java)
        val ep = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val iface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(ep)) }
        val conf = UsbConfiguration(1, "c", 0, 50).apply { setInterfaces(arrayOf(iface)) }
        shadowOf(usb).addOrUpdateUsbDevice(UsbDevice.Builder("/dev/bus/usb/001/002", 0x0fe6, 0x811e, 0, 0, 0,
            "X", "POS", "1", arrayOf(conf), null, false, false, false, false, false).build(IUsbSerialReader.Default()), true)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        // The sink of an RFCOMM socket for the same device and UUID. The Bluetooth job's output is
        // later read in full from it.
        val btSink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink

        val inner = ByteArrayOutputStream()
        // Records every raw write from the built-in driver. The next calls install a package under
        // that name and make a bindService with this action and package return the stub.
        val svc = object : IminPrintService.Stub() { override fun sendRAWData(data: ByteArray) { synchronized(inner) { inner.write(data) } } }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.imin.printerservice"; applicationInfo = ApplicationInfo().apply { packageName = "com.imin.printerservice" } })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.imin.printerlib.IminPrintService").setPackage("com.imin.printerservice"),
            ComponentName("com.imin.printerservice", "PrintService"), svc)

        // Routing follows the connection type: usb matches the device added above by vid and pid,
        // bluetooth matches the bonded MAC, and sunmi_builtin binds the stub service.
        remote(RemotePrinter(null, "u", "U", "usb", vid = "0x0fe6", pid = "0x811e", characterCodeTable = 21),
            RemotePrinter(null, "t", "T", "bluetooth", mac = "00:11:22:33:44:55", characterCodeTable = 21),
            RemotePrinter(null, "in", "Inner", "sunmi_builtin", characterCodeTable = 21))
        // A QR job over USB, a drawer job over Bluetooth and a test page on the built-in printer.
        submit("u1", "u", "qr", """{"store_name":"Riverside Coffee Roasters","table_name":"7","qr_url":"order/T7"}""")
        submit("t1", "t", "drawer")
        submit("i1", "in", "test")
        await("u1", "t1", "i1")
        assertTrue(done.values.toString(), done.values.all { it.success })

        val u = synchronized(UsbSink.sent) { UsbSink.sent.toByteArray() }
        assertTrue(u.has(cp("SELF-ORDER QR CODE")) && u.has(qr("order/T7")) && u.endsWith(b(0x1B, 0x64, 8, 0x1B, 0x69)))
        // The double-width store name wraps at half of the 48 columns.
        assertTrue(u.has(cp("Riverside Coffee\n")))
        // A drawer job writes only this fixed sequence. available() reads everything the socket
        // received.
        assertArrayEquals(b(0x1B, 0x40, 0x1B, 0x74, 32, 0x1B, 0x74, 21, 0x1B, 0x70, 0, 0x78, 0xF0), btSink.readNBytes(btSink.available()))
        val i = synchronized(inner) { inner.toByteArray() }
        assertTrue(i.has(cp("ทดสอบปริ้น")) && i.has(cp("Agent ID")) && i.endsWith(b(0x1B, 0x64, 8, 0x1B, 0x69)))
    }

    @Test fun failedJobsEndAsDeadLetters() {
        // A free port closed at once, so every connection to it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        var resyncs = 0
        // A job for an unknown printer must ask the manager to resync at least once.
        mgr.onNeedResync = { resyncs++ }
        remote(lan("dead", closed))
        // u1 names a printer that was never registered. c1 and c2 target the refusing port, and c2
        // finds the breaker that c1's failures opened.
        submit("u1", "ghost", "receipt")
        submit("c1", "dead", "receipt")
        submit("c2", "dead", "receipt")
        await("u1", "c1", "c2")
        val dl = runBlocking { g.db.deadLetterDao().recent() }.associate { it.id to it.error }
        assertTrue(dl["u1"]!!, dl["u1"]!!.contains("Printer \"ghost\" not found") && resyncs > 0)
        assertTrue(dl["c1"]!!, dl["c1"]!!.contains("java.net.ConnectException"))
        assertTrue(dl["c2"]!!, dl["c2"]!!.startsWith("breaker open: Circuit open for \"dead\""))
        assertEquals(listOf(false, false, false), listOf("u1", "c1", "c2").map { done[it]!!.success })
        // Every job ended as a dead letter, so none stays pending.
        assertEquals(0, runBlocking { g.db.pendingJobDao().count() })
    }

    @Test fun builderOutputForSizeOpsThaiTextCode128AndTransparentBitmaps() {
        // A size op of 1 (or none) is normal size, GS ! 0.
        val sized = EscPos("CP874").also { TemplateInterpreter(it).apply(Json.parseToJsonElement(
            """[{"op":"size","w":1,"h":1},{"op":"size"}]""").jsonArray, Json.parseToJsonElement("{}").jsonObject) }.build()
        assertArrayEquals(b(0x1D, 0x21, 0, 0x1D, 0x21, 0), sized)
        // The default builder encodes Thai in the CP874 table that init selects.
        assertArrayEquals(b(0x1B, 0x40, 0x1B, 0x74, 32) + cp("ไทย"), EscPos().init().text("ไทย").build())
        // CODE128 data gets its code-set B prefix.
        assertTrue(EscPos().barcode("CODE128", "INV-9").build().endsWith(b(0x1D, 0x6B, 73, 7) + "{BINV-9".toByteArray()))
        // A transparent bitmap is blank paper: feeds only, no raster band.
        assertFalse(RasterEncoder.encode(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).has(b(0x1D, 0x76, 0x30)))
    }

    companion object {
        /**
         * Values above 0x7F become negative signed bytes through toByte, which is how they appear
         * in the arrays being compared.
         */
        fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        fun cp(s: String) = s.toByteArray(charset("CP874"))
        /**
         * Only the length field of the store-data block varies: s.length + 3 in one byte with a
         * zero high byte. The pattern therefore describes payloads up to 252 characters. s is
         * encoded with the default charset.
         */
        fun qr(s: String) = b(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6,
            0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31, 0x1D, 0x28, 0x6B, s.length + 3, 0, 0x31, 0x50, 0x30) +
            s.toByteArray() + b(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)
        /**
         * Tries every start offset. An empty pattern always matches, and a pattern longer than the
         * array gives an empty range and so false.
         */
        fun ByteArray.has(p: ByteArray) = (0..size - p.size).any { i -> p.indices.all { this[i + it] == p[it] } }
        /**
         * The size check comes first, so copyOfRange never gets a negative start.
         */
        fun ByteArray.endsWith(p: ByteArray) = size >= p.size && copyOfRange(size - p.size, size).contentEquals(p)
    }
}
