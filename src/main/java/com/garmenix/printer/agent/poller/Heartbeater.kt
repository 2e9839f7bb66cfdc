package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.printer.PrinterManager
import com.garmenix.printer.agent.queue.PrintQueue
import com.garmenix.printer.agent.util.NetworkUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Heartbeat every [intervalMs] (default 30s). Reports agent IP/port,
 * queue depth, per-lane queue depths and the configured printers.
 *
 * When the server returns a `printers_rev` different from the last one
 * seen, we call back into [onPrintersRevChanged] so the agent can pull the
 * latest printer list.
 */
class Heartbeater(
    private val client: LaravelClient,
    private val queue: PrintQueue,
    private val printerManager: PrinterManager,
    private val config: ConfigStore,
    private val scope: CoroutineScope,
    private val onPrintersRevChanged: suspend () -> Unit,
    private val intervalMs: Long = 30_000,
    private val version: String = "2.5.0",
) {
    private var job: Job? = null
    /**
     * Starts at -1 so the first heartbeat response triggers a resync, unless the server reports
     * -1.
     */
    private var lastRev: Long = -1L

    fun start() {
        // Cancels any running loop so only one heartbeat loop runs.
        stop()
        job = scope.launch {
            while (isActive) {
                try {
                    tick()
                } catch (t: Throwable) {
                    // Cancellation inside tick() lands here too; the following delay then rethrows
                    // it and ends the loop.
                    Timber.w("[Heartbeat] ${t.message}")
                }
                // The first tick runs at once; the delay follows it.
                delay(intervalMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun tick() {
        // Skip the heartbeat until the agent is registered.
        if (!client.ensureRegistered(NetworkUtil.localIpv4(), config.serverPort, version)) return

        val resp = client.heartbeat(
            HeartbeatRequest(
                lanIp = NetworkUtil.localIpv4(),
                lanPort = config.serverPort,
                queueDepth = queue.depthAccurate(),
                laneDepths = queue.laneDepths(),
                version = version,
                printers = printerManager.heartbeatPayload(),
            ),
        ) ?: return

        if (resp.printersRev != lastRev) {
            // Recorded before the callback, so a failing resync is not retried until the revision
            // changes again.
            lastRev = resp.printersRev
            onPrintersRevChanged()
        }
    }
}
