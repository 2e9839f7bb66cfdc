/*
 * Checks that an ack the backend cannot take stays in AckReporter's retry list and is delivered
 * after the backend becomes reachable and the reporter is started. The client reads the host from
 * shared config on each call. Swapping laravelHost therefore sends the same client first to a dead
 * port and then back to the fake backend.
 */
package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.stubs.FakeBackend
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AckReporterTest {
    private val backend = FakeBackend().start()
    private val app = GarmeNixApp.from(RuntimeEnvironment.getApplication()).apply { config.laravelHost = backend.url }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After fun stop() {
        scope.cancel(); backend.stop(); app.laravelClient.close()
    }

    @Test
    fun failedAckIsKeptAndSentOnRetry() = runBlocking {
        val client = app.laravelClient
        assertTrue(client.ensureRegistered(null, 0, "test"))
        val acks = AckReporter(client, scope)
        // The backend cannot be reached: the ack waits in the retry list.
        app.config.laravelHost = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        acks.report("j1", success = false, error = "paper out")
        val retry = acks.snapshot().jobs.single()
        assertEquals("j1" to 1, retry.jobId to retry.attempts)
        assertTrue(backend.acks().isEmpty())

        app.config.laravelHost = backend.url
        // Waits out the entry's nextAt, so the started reporter finds the ack already due.
        while (System.currentTimeMillis() < retry.nextAt) Thread.sleep(100)
        acks.start()
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds until the retry list is empty.
        while (acks.snapshot().pending > 0 && System.currentTimeMillis() < end) Thread.sleep(50)
        acks.stop()
        assertEquals(0, acks.snapshot().pending)
        assertEquals(FakeBackend.Ack("j1", app.identity.uuid, "failed", "paper out"), backend.acks().single())
    }
}
