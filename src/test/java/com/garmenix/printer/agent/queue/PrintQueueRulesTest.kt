/*
 * Checks rules that PrintQueue and PrinterManager apply to jobs. Idempotency keys count within a
 * 24-hour window, and the tests pin down which key counts. Bootstrap prunes expired keys. Jobs for
 * one physical device share a lane. Each printer has a circuit breaker, and DLE EOT status replies
 * are decoded. Most tests drive PrinterManager directly against a FakePrinter on loopback and a
 * port where nothing listens. The breaker test reaches into the manager's private state map to age
 * the breaker instead of waiting out the cooldown.
 */
package com.garmenix.printer.agent.queue

import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.poller.NextJobPayload
import com.garmenix.printer.agent.poller.RemotePrinter
import com.garmenix.printer.agent.printer.CircuitOpenException
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.printer.PrinterNotReadyException
import com.garmenix.printer.agent.printer.PrinterState
import com.garmenix.printer.agent.printer.driver.PrinterStatus
import com.garmenix.stubs.FakePrinter
import java.net.ConnectException
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules the print jobs rest on: idempotency window, lanes, circuit breaker, DLE EOT status. */
@RunWith(RobolectricTestRunner::class)
class PrintQueueRulesTest {
    private val g get() = GarmeNixApp.from(RuntimeEnvironment.getApplication())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val fake = FakePrinter().start()
    /**
     * The port is taken and freed at once, so connections to it are refused.
     */
    private val closed = ServerSocket(0).use { it.localPort }
    private lateinit var mgr: PrinterManager

    /**
     * retryCount 1 makes each print call a single attempt, so three calls count as three breaker
     * failures.
     */
    @Before fun setUp() { g.config.retryCount = 1; mgr = PrinterManager(g.db) }
    @After fun tearDown() { scope.cancel(); fake.close() }

    private fun remote(vararg p: RemotePrinter) = runBlocking { mgr.setRemote(p.toList()) }
    private fun lan(id: String, port: Int, type: String = "lan") = RemotePrinter(null, id, id, type, ip = "127.0.0.1", port = port)
    /**
     * Every print is a drawer job with empty data.
     */
    private fun print(id: String) = runBlocking { mgr.print(id, "drawer", JsonObject(emptyMap())) }
    private fun state(id: String) = mgr.getStatus().single { it.agentId == id }

    @Test fun idempotencyKeyDedupesWithin24HoursAndJsonNullIsNoKey() {
        val queue = PrintQueue(g.db, g.config, mgr, scope)
        // key is spliced in as raw JSON, so "\"receipt.1\"" is a string and "null" is JSON null.
        // payloadKey is the payload's own key. The printer "nowhere" does not exist, but enqueue
        // still answers Queued.
        fun job(id: String, key: String, payloadKey: String? = null) = runBlocking {
            queue.enqueue(NextJobPayload(id, "drawer", "nowhere", idempotencyKey = payloadKey,
                data = Json.parseToJsonElement("""{"idempotency_key":$key}""").jsonObject))
        }
        val dup = EnqueueResult.Duplicate("idempotency_key")
        assertEquals(EnqueueResult.Queued, job("a", "\"receipt.1\""))
        assertEquals(dup, job("b", "\"receipt.1\""))
        val idem = g.db.idempotencyDao()
        // A key stored 23 hours ago is still inside the 24-hour window, so c is a duplicate.
        // Rewritten at 25 hours, it has expired, and d is queued again.
        runBlocking { idem.upsert(IdempotencyEntity("receipt.1", System.currentTimeMillis() - 23 * 3_600_000L)) }
        assertEquals(dup, job("c", "\"receipt.1\""))
        runBlocking { idem.upsert(IdempotencyEntity("receipt.1", System.currentTimeMillis() - 25 * 3_600_000L)) }
        assertEquals(EnqueueResult.Queued, job("d", "\"receipt.1\""))
        // A JSON-null key in data is no key: never the key "null"; the payload's own key applies instead.
        assertEquals(EnqueueResult.Queued, job("e", "null"))
        assertEquals(EnqueueResult.Queued, job("f", "null"))
        assertEquals(EnqueueResult.Queued, job("g", "null", "poll.9"))
        assertEquals(dup, job("h", "null", "poll.9"))
        // Proves that the JSON nulls stored no "null" key. The 0 cutoff counts a key of any age.
        assertFalse(runBlocking { idem.exists("null", 0) })
    }

    @Test fun bootstrapPrunesKeysPastTheDedupeWindow() {
        val idem = g.db.idempotencyDao()
        // "old" is stamped 1 ms after the epoch, far past the window, and "new" is stamped now.
        runBlocking { idem.upsert(IdempotencyEntity("old", 1L)); idem.upsert(IdempotencyEntity("new", System.currentTimeMillis())) }
        runBlocking { PrintQueue(g.db, g.config, mgr, scope).bootstrap() }
        assertEquals(listOf(false, true), runBlocking { listOf(idem.exists("old", 0), idem.exists("new", 0)) })
    }

    @Test fun jobsForOnePhysicalDeviceShareOneLane() {
        // a1 and a2 share ip:port under the types lan and network. u1 and u2 share vid and pid. t1
        // and t2 share a MAC under bluetooth and bt. The sunmi and builtin types share one lane.
        // serial and an unknown id stay separate.
        remote(lan("a1", 9101), lan("a2", 9101, "network"), lan("b", 9102),
            RemotePrinter(null, "u1", "U1", "usb", vid = "0x0fe6", pid = "0x811e"),
            RemotePrinter(null, "u2", "U2", "usb", vid = "0x0fe6", pid = "0x811e"),
            RemotePrinter(null, "t1", "T1", "bluetooth", mac = "00:11:22:33:44:55"),
            RemotePrinter(null, "t2", "T2", "bt", mac = "00:11:22:33:44:55"),
            RemotePrinter(null, "s1", "S1", "sunmi"), RemotePrinter(null, "s2", "S2", "builtin"),
            RemotePrinter(null, "x", "X", "serial"))
        val k = listOf("a1", "a2", "b", "u1", "u2", "t1", "t2", "s1", "s2", "x", "ghost").associateWith { mgr.laneKeyFor(it) }
        assertEquals(listOf(k["a1"], k["u1"], k["t1"], k["s1"]), listOf(k["a2"], k["u2"], k["t2"], k["s2"]))
        assertNotEquals(k["a1"], k["b"])
        // A LAN lane key is "lan:" plus ip and port. The serial printer and an unregistered id
        // fall back to "id:" plus the agent id.
        assertEquals(listOf("lan:127.0.0.1:9101", "id:x", "id:ghost"), listOf(k["a1"], k["x"], k["ghost"]))
    }

    @Test fun breakerOpensAfterThreeFailuresAndHalfOpensAfterCooldown() {
        remote(lan("p", closed))
        // Three refused connections in a row open the breaker.
        repeat(3) { assertThrows(ConnectException::class.java) { print("p") } }
        assertEquals("open", state("p").breaker)
        remote(lan("p", fake.port))
        val e = assertThrows(CircuitOpenException::class.java) { print("p") }
        // The remaining cooldown is reported in whole seconds, so it reads 59 or 60 depending on
        // the time that has passed since it opened.
        assertTrue(e.message!!, Regex("cooldown (59|60)s remaining").containsMatchIn(e.message!!))
        // An open breaker refuses the job before any connection is attempted.
        assertEquals(0, fake.connections)

        ageBreaker("p")  // cooldown over: one half-open try, success closes the breaker
        print("p")
        // One half-open success closes the breaker, marks the printer online and resets
        // consecutiveFails to 0.
        assertEquals(listOf("closed", "online", "0"), state("p").let { listOf(it.breaker, it.status, "${it.consecutiveFails}") })
        assertEquals(1, fake.connections)

        remote(lan("p", closed))
        repeat(3) { assertThrows(ConnectException::class.java) { print("p") } }
        ageBreaker("p")  // a failed half-open try re-opens at once and restarts the cooldown
        assertThrows(ConnectException::class.java) { print("p") }
        assertThrows(CircuitOpenException::class.java) { print("p") }
    }

    @Test fun statusBytesFromDleEotAreDecodedAndCriticalStatusRefusesToPrint() {
        remote(lan("s", fake.port), lan("off", closed))
        val probe = { id: String -> runBlocking { mgr.probe(id) } }
        // The probe reports the status byte in hex, then a warnings list for non-critical states
        // and a CRITICAL list that follows the order shown: cover, cutter, paper.
        assertEquals("OK · status=0x16", probe("s"))
        fake.setStatus(4, FakePrinter.PAPER_LOW)
        assertEquals("OK · status=0x16 · warnings: paper low", probe("s"))
        fake.setStatus(2, FakePrinter.COVER_OPEN); fake.setStatus(3, FakePrinter.CUTTER_ERROR); fake.setStatus(4, FakePrinter.PAPER_OUT)
        assertEquals("OK · status=0x16 · CRITICAL: cover open, cutter error, paper out", probe("s"))
        // An unreachable printer gives a fixed message naming the address and port.
        assertEquals("no response from 127.0.0.1:$closed (firewall? wrong IP? offline?)", probe("off"))
        fake.clear()
        // Critical states set before clear() still hold, so print refuses with the state list in
        // the message.
        val e = assertThrows(PrinterNotReadyException::class.java) { print("s") }
        assertEquals("Printer \"s\" not ready: cover open, cutter error, paper out", e.message)
        fake.waitFor(2_000) { it.size >= 12 }
        // Four status requests of three bytes each make 12 bytes.
        assertEquals(12, fake.received().size)  // the four DLE EOT requests only, no job bytes

        val st = PrinterStatus.decode(byteArrayOf(0x1E, 0x08, 0x60, 0x04))!!
        assertEquals(listOf(false, false, false, false), listOf(st.printer.online, st.printer.drawerOpen, st.paper.paperLow, st.paper.paperOut))
        assertEquals(listOf("paper feeding", "unrecoverable error"), st.critical)
        assertTrue(st.error.autoRecoverable && !st.healthy)
        assertTrue(PrinterStatus.decode(byteArrayOf(0x12, 0, 0, 0))!!.printer.drawerOpen)
        // Three bytes are too few for a status reply, so decode returns null.
        assertNull(PrinterStatus.decode(byteArrayOf(0x16, 0x12, 0x12)))
    }

    /**
     * Reads the private field "state" by reflection and copies the entry with breakerOpenedAt set
     * 61 seconds back, past the cooldown of about 60 seconds reported above. This works only while
     * the field keeps that name and type.
     */
    private fun ageBreaker(id: String) {
        @Suppress("UNCHECKED_CAST")
        val states = PrinterManager::class.java.getDeclaredField("state").apply { isAccessible = true }.get(mgr) as MutableMap<String, PrinterState>
        states[id] = states[id]!!.copy(breakerOpenedAt = System.currentTimeMillis() - 61_000)
    }
}
