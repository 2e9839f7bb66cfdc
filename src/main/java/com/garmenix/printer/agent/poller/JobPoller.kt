package com.garmenix.printer.agent.poller

import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.queue.EnqueueResult
import com.garmenix.printer.agent.queue.PrintQueue
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Coroutine that polls Laravel for new print jobs and hands them off to
 * [PrintQueue]. Owns the full pipeline lifecycle of one job:
 * poll → enqueue → wait for jobDone → ack (with retry via [AckReporter]).
 *
 * Adaptive backoff: after a poll that returns a job we wait only
 * [FAST_JOB_DELAY_MS]; empty polls wait the base interval, stepping up to
 * [IDLE_MULTIPLIER]× base after [IDLE_THRESHOLD] consecutive empty polls.
 * The next non-empty poll resets the idle streak.
 */
class JobPoller(
    private val client: LaravelClient,
    private val queue: PrintQueue,
    private val config: ConfigStore,
    private val scope: CoroutineScope,
) {

    private val ackReporter = AckReporter(client, scope)

    private var pollerJob: Job? = null
    private var ackJob: Job? = null

    /** IDs we polled and are waiting on a jobDone event for. */
    private val polledIds: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())

    @Volatile var connected: Boolean = false
        private set
    @Volatile var jobsPolled: Long = 0L
        private set
    @Volatile var lastPollAt: Long = 0L
        private set
    @Volatile var lastJobAt: Long = 0L
        private set
    @Volatile var lastError: String? = null
        private set

    fun start() {
        // Cancels any running loops so calling start again never leaves two pollers running.
        stop()
        if (!config.pollerEnabled) {
            Timber.i("[Poller] disabled in config — skipping")
            return
        }
        ackReporter.start()
        Timber.i("[Poller] starting — base=${config.pollIntervalMs}ms host=${config.laravelHost}")
        pollerJob = scope.launch {
            var idleStreak = 0
            while (isActive) {
                // A failed tick counts as an empty poll, so errors back off like idle polls.
                val gotJob = runCatching { tick() }.getOrElse { t ->
                    lastError = t.message
                    connected = false
                    Timber.w("[Poller] tick failed: ${t.message}")
                    false
                }
                // Capped at IDLE_THRESHOLD so it cannot grow without bound. With a 1000 ms base,
                // empty polls 1–4 wait 1000 ms and the fifth onward wait 2000 ms.
                idleStreak = if (gotJob) 0 else (idleStreak + 1).coerceAtMost(IDLE_THRESHOLD)
                val multiplier = if (idleStreak >= IDLE_THRESHOLD) IDLE_MULTIPLIER else 1
                val sleepMs = if (gotJob) FAST_JOB_DELAY_MS else config.pollIntervalMs * multiplier
                delay(sleepMs)
            }
        }
        ackJob = scope.launch {
            queue.jobDoneFlow.collect { event ->
                if (polledIds.remove(event.jobId)) {
                    Timber.i("[Poller] ack ${event.jobId} → ${if (event.success) "success" else "failed: ${event.error}"}")
                    ackReporter.report(event.jobId, event.success, event.error)
                }
            }
        }
    }

    fun stop() {
        pollerJob?.cancel(); pollerJob = null
        ackJob?.cancel(); ackJob = null
        ackReporter.stop()
    }

    /** Trigger an immediate poll cycle. */
    suspend fun forcePoll() {
        // On failure this only logs, so connected and lastError keep their previous values.
        runCatching { tick() }.onFailure { Timber.w("[Poller] forcePoll: ${it.message}") }
    }

    private suspend fun tick(): Boolean {
        lastPollAt = System.currentTimeMillis()
        val job = client.nextJob()
        // Only reached when nextJob returned without throwing.
        connected = true
        lastError = null
        if (job == null) return false
        jobsPolled++
        lastJobAt = System.currentTimeMillis()
        Timber.i("[Poller] received job ${job.id} type=${job.type} printer=${job.printerId}")
        try {
            // Added before enqueue so that a jobDone emitted before enqueue returns still finds
            // the ID and gets acked.
            polledIds += job.id
            when (val result = queue.enqueue(job)) {
                is EnqueueResult.Queued ->
                    Timber.i("[Poller] enqueued ${job.id} → wait for jobDone")
                is EnqueueResult.Duplicate -> {
                    // Dropped here because this path acks directly, and a later jobDone for the
                    // same ID must not ack it again.
                    polledIds -= job.id
                    Timber.w("[Poller] duplicate ${job.id} (${result.reason}) — acking as success")
                    ackReporter.report(job.id, success = true, error = "duplicate:${result.reason}")
                }
            }
        } catch (e: Throwable) {
            // Same as the duplicate path: the catch acks a failure, so the jobDone collector must
            // not ack this ID a second time.
            polledIds -= job.id
            // Report failure so the job isn't left unacknowledged.
            Timber.e(e, "[Poller] enqueue/print pipeline failed for ${job.id}")
            ackReporter.report(job.id, success = false, error = e.message ?: e.javaClass.simpleName)
        }
        // True even for duplicates and pipeline failures, so the next poll follows quickly.
        return true
    }

    fun ackSnapshot(): AckReporter.Snapshot = ackReporter.snapshot()

    data class Snapshot(
        val enabled: Boolean,
        val connected: Boolean,
        val lastPollAt: Long,
        val lastJobAt: Long,
        val jobsPolled: Long,
        val lastError: String?,
        val ackPending: Int,
    )

    fun snapshot(): Snapshot = Snapshot(
        enabled = config.pollerEnabled,
        connected = connected,
        lastPollAt = lastPollAt,
        lastJobAt = lastJobAt,
        jobsPolled = jobsPolled,
        lastError = lastError,
        ackPending = ackReporter.snapshot().pending,
    )

    companion object {
        // After this many consecutive empty polls we step up to IDLE_MULTIPLIER × base interval.
        private const val IDLE_THRESHOLD = 5
        private const val IDLE_MULTIPLIER = 2
        // Short pause after a poll that returned a job.
        private const val FAST_JOB_DELAY_MS = 100L
    }
}
