/*
 * Persists incoming print jobs and prints them one lane at a time. enqueue rejects an idempotency
 * key seen in the last 24 hours, inserts the job row and only then sends it to its lane's
 * unbounded channel, creating the channel and its single worker on first use. Each worker prints
 * with a timeout and retries, deletes the row, dead-letters failures and publishes a JobDoneEvent.
 * bootstrap replays persisted rows into lanes at startup, and clearAll empties the table and tears
 * the lanes down.
 */
package com.garmenix.printer.agent.queue

import com.garmenix.printer.agent.data.AppDatabase
import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.data.identity.ConfigStore
import com.garmenix.printer.agent.poller.NextJobPayload
import com.garmenix.printer.agent.printer.CircuitOpenException
import com.garmenix.printer.agent.printer.PrinterManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Turn a [Throwable] into a describable, bounded ack `error` string. The
 * exception class name is always prepended so that even an exception with a
 * null (or blank) message is still identifiable by type.
 */
internal fun Throwable.describeForAck(): String {
    val parts = mutableListOf<String>(this.javaClass.name)
    val message = this.message
    if (!message.isNullOrBlank()) parts.add(message)
    val cause = this.cause
    // Only the direct cause is added, as cause=Class or cause=Class: message, and deeper causes
    // are not walked.
    if (cause != null) parts.add("cause=${cause.javaClass.name}${cause.message?.let { ": $it" } ?: ""}")
    // For example, an IOException with message "timeout" and no cause gives "java.io.IOException |
    // timeout", and longer results are cut to 500 characters.
    return parts.joinToString(" | ").take(500)
}

/**
 * Durable, lane-aware print queue: in-memory Channel lanes (one per printer lane key)
 * backed by the pending-job table.
 */
class PrintQueue(
    internal val db: AppDatabase,
    internal val config: ConfigStore,
    internal val printerManager: PrinterManager,
    parentScope: CoroutineScope,
) {
    /**
     * A SupervisorJob child of the parent's Job means one failing worker does not cancel the
     * others, while cancelling the parent stops them all.
     */
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]) + Dispatchers.Default)
    /**
     * One channel per lane key, whose single worker prints that lane's jobs in send order, one at
     * a time.
     */
    private val lanes = ConcurrentHashMap<String, Channel<PendingJobEntity>>()
    private val workers = ConcurrentHashMap<String, Job>()

    /**
     * With no subscribers, emitted events are dropped; with slow subscribers, emit suspends only
     * once 64 events are buffered.
     */
    internal val _events = MutableSharedFlow<JobDoneEvent>(extraBufferCapacity = 64)
    val jobDoneFlow: SharedFlow<JobDoneEvent> = _events
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * Each persisted row is sent to its lane again, so a second call while rows remain would queue
     * the same rows twice.
     */
    suspend fun bootstrap() {
        // Rebuild lanes from the jobs still persisted
        db.pendingJobDao().all().forEach { routeToLane(it) }
        // Keys past the 24 h dedupe window no longer count, so they are pruned.
        db.idempotencyDao().pruneOlderThan(System.currentTimeMillis() - 24 * 3600 * 1000L)
    }

    /**
     * Counts stored rows, which includes the job now printing, since a row is deleted only after
     * its print finishes.
     */
    suspend fun depthAccurate(): Int = db.pendingJobDao().count()
    suspend fun laneDepths(): Map<String, Int> =
        db.pendingJobDao().laneCounts().associate { it.printerId to it.cnt }

    /**
     * Durably enqueue, then ACK-by-return. Dedupes by id and idempotency_key.
     */
    suspend fun enqueue(payload: NextJobPayload): EnqueueResult {
        // A string idempotency_key inside data wins; a missing, non-primitive or JSON null value
        // falls back to the payload field.
        val idempotencyKey = (payload.data["idempotency_key"] as? JsonPrimitive)?.contentOrNull ?: payload.idempotencyKey

        if (!idempotencyKey.isNullOrEmpty()) {
            val cutoff = System.currentTimeMillis() - 24 * 3600 * 1000L
            if (db.idempotencyDao().exists(idempotencyKey, cutoff)) {
                return EnqueueResult.Duplicate("idempotency_key")
            }
            // The key is stored with the current time before the row insert, which restarts its 24
            // h window.
            db.idempotencyDao().upsert(
                IdempotencyEntity(idempotencyKey, System.currentTimeMillis())
            )
        }

        val row = PendingJobEntity(
            id = payload.id,
            printerId = payload.printerId,
            type = payload.type,
            idempotencyKey = idempotencyKey,
            dataJson = json.encodeToString(JsonObject.serializer(), payload.data),
            createdAt = System.currentTimeMillis(),
        )
        // Any exception from the insert is reported as an id duplicate, and the job is not routed.
        try {
            db.pendingJobDao().insert(row)
        } catch (e: Exception) {
            return EnqueueResult.Duplicate("id")
        }
        // Routing happens only after the row is stored, so a job lost from memory is still
        // replayed by bootstrap.
        routeToLane(row)
        return EnqueueResult.Queued
    }

    /** Clears the queue, closes lanes, cancels workers. Returns the number of cleared jobs. */
    suspend fun clearAll(): Int {
        val n = db.pendingJobDao().count()
        db.pendingJobDao().clearAll()
        // Closing ends each worker's loop, cancelAndJoin waits for the workers to stop, and
        // clearing the maps makes the next job create a fresh lane.
        lanes.values.forEach { it.close() }
        workers.values.forEach { it.cancelAndJoin() }
        lanes.clear()
        workers.clear()
        return n
    }

    suspend fun clearDeadLetter(): Int = db.deadLetterDao().clearAll()

    private suspend fun routeToLane(row: PendingJobEntity) {
        val key = printerManager.laneKeyFor(row.printerId)
        val ch = lanes.getOrPut(key) {
            Channel<PendingJobEntity>(Channel.UNLIMITED).also {
                startWorker(key, it)
            }
        }
        ch.send(row)
    }

    private fun startWorker(laneKey: String, channel: Channel<PendingJobEntity>) {
        workers[laneKey] = scope.launch { runWorker(scope, channel) }
    }

    companion object {
        internal const val PRINT_TIMEOUT_MS = 45_000L
    }

    /** Runs block with retries + exponential backoff; an open breaker stops at once. Returns success/msg. */
    internal suspend fun withRetry(maxAttempts: Int, baseDelayMs: Long, block: suspend () -> Unit): Pair<Boolean, String?> {
        var lastErr: String? = null
        // At least one attempt runs even when maxAttempts is zero or negative.
        repeat(maxAttempts.coerceAtLeast(1)) { attempt ->
            try {
                block()
                return true to null
            } catch (e: CircuitOpenException) {
                return false to "breaker open: ${e.message}"
            } catch (e: Throwable) {
                lastErr = e.describeForAck()
                if (attempt < maxAttempts - 1) {
                    // Backoff doubles per attempt and is capped at 30 s, so a base of 1000 ms
                    // gives 1000, 2000 and 4000 ms, with no wait after the last attempt.
                    val backoffMs = (baseDelayMs * (1L shl attempt)).coerceAtMost(30_000L)
                    delay(backoffMs)
                }
            }
        }
        return false to lastErr
    }
}

private suspend fun PrintQueue.runWorker(scope: CoroutineScope, channel: Channel<PendingJobEntity>) {
    for (entity in channel) {
        if (!scope.isActive) return
        try {
            // Data that fails to parse or is not an object becomes an empty object, so printing is
            // still attempted.
            val data = runCatching {
                json.parseToJsonElement(entity.dataJson) as? JsonObject
            }.getOrNull() ?: JsonObject(emptyMap())

            val (ok, err) = withRetry(
                config.retryCount,
                config.retryDelayMs
            ) {
                withTimeout(PrintQueue.PRINT_TIMEOUT_MS) {
                    printerManager.print(entity.printerId, entity.type, data)
                }
            }
            // The pending row is removed whatever the outcome, and failed jobs are kept only as
            // dead letters.
            db.pendingJobDao().delete(entity.id)
            if (!ok) {
                db.deadLetterDao().insert(
                    DeadLetterEntity(
                        entity.id,
                        entity.printerId,
                        entity.type,
                        entity.dataJson,
                        err ?: "unknown",
                        System.currentTimeMillis()
                    )
                )
            }
            _events.emit(JobDoneEvent(entity.id, ok, err))
        } catch (t: Throwable) {
            val msg = t.describeForAck()
            // Unexpected failure: drop the job, keep it as a dead letter and report it as failed.
            runCatching {
                db.pendingJobDao().delete(entity.id)
                db.deadLetterDao().insert(
                    DeadLetterEntity(
                        entity.id,
                        entity.printerId,
                        entity.type,
                        entity.dataJson,
                        msg,
                        System.currentTimeMillis()
                    )
                )
            }
            _events.emit(JobDoneEvent(entity.id, false, msg))
        }
    }
}
