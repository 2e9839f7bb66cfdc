/*
 * Sends print-job acknowledgements through the client and keeps failed ones in a concurrent map
 * keyed by job id. report tries once and passes any failure to schedule. A loop launched by start
 * calls flushDue every 15 seconds, which resends entries whose nextAt has passed and reschedules
 * those that fail again. snapshot exposes the map's current contents.
 */
package com.garmenix.printer.agent.poller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * Reports print outcomes back to Laravel.
 *
 * - Happy path: a direct ACK call.
 * - Failure path: an in-memory retry loop with exponential backoff (5s → 5min cap).
 */
class AckReporter(
    private val client: LaravelClient,
    private val scope: CoroutineScope,
) {

    private data class PendingAck(
        val success: Boolean,
        val error: String?,
        val attempts: Int,
        val nextAt: Long,
    )

    /**
     * Keyed by job id, so a job has at most one pending ACK; a later failed report for the same id
     * replaces its outcome but keeps counting attempts.
     */
    private val pending = ConcurrentHashMap<String, PendingAck>()

    private var loop: Job? = null

    fun start() {
        // Repeated calls are ignored while a loop exists; until start runs, failed ACKs are only
        // stored and never resent.
        if (loop != null) return
        loop = scope.launch {
            while (isActive) {
                flushDue()
                delay(15_000)
            }
        }
    }

    fun stop() {
        loop?.cancel()
        loop = null
    }

    suspend fun report(jobId: String, success: Boolean, error: String? = null) {
        val ok = client.ack(jobId, success, error)
        if (ok) {
            pending.remove(jobId)
            Timber.i("[AckReporter] ACK sent for $jobId -> ${if (success) "success" else "failed"}")
            return
        }
        schedule(jobId, success, error)
    }

    /** Snapshot of pending retries, ordered by next attempt time. */
    fun snapshot(): Snapshot = Snapshot(
        pending = pending.size,
        jobs = pending.entries.map { (id, ack) -> Snapshot.Job(id, ack.attempts, ack.nextAt) }
            .sortedBy { it.nextAt },
    )

    data class Snapshot(val pending: Int, val jobs: List<Job>) {
        data class Job(val jobId: String, val attempts: Int, val nextAt: Long)
    }

    private suspend fun flushDue() {
        val now = System.currentTimeMillis()
        // Only entries whose nextAt has passed are resent, one after another, so a slow client
        // call delays the rest of the batch.
        pending.entries
            .filter { it.value.nextAt <= now }
            .toList()
            .forEach { (id, ack) ->
                val ok = client.ack(id, ack.success, ack.error)
                if (ok) {
                    pending.remove(id)
                    Timber.i("[AckReporter] retry ACK sent for $id")
                } else {
                    schedule(id, ack.success, ack.error)
                }
            }
    }

    private fun schedule(jobId: String, success: Boolean, error: String?) {
        val previousAttempts = pending[jobId]?.attempts ?: 0
        val attempts = previousAttempts + 1
        // The delay doubles per prior attempt: 0 gives 5s, 1 gives 10s and 5 gives 160s, while 6
        // or more gives 320s, which is cut to the 300s cap below.
        val baseMs = 5_000L * (1L shl min(previousAttempts, 6))
        val delayMs = min(300_000L, baseMs)
        pending[jobId] = PendingAck(
            success = success,
            error = error,
            attempts = attempts,
            nextAt = System.currentTimeMillis() + delayMs,
        )
        Timber.w("[AckReporter] ACK retry scheduled for $jobId in ${delayMs / 1000}s (attempt $attempts)")
    }
}
