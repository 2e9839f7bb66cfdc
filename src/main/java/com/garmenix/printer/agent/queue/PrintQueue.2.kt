package com.garmenix.printer.agent.queue

import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject

private suspend fun PrintQueue.runWorker(scope: CoroutineScope, channel: Channel<PendingJobEntity>) {
    for (entity in channel) {
        if (!scope.isActive) return
        try {
            val data = runCatching {
                // Unparseable or non-object JSON still goes to the printer, with an empty object
                // as data.
                json.parseToJsonElement(entity.dataJson) as? JsonObject
            }.getOrNull() ?: JsonObject(emptyMap())

            val (ok, err) = withRetry(
                config.retryCount,
                config.retryDelayMs
            ) {
                // Caps each attempt at 45 seconds so a stuck printer cannot hold the worker.
                withTimeout(45_000L) {
                    printerManager.print(entity.printerId, entity.type, data)
                }
            }
            // The pending row is deleted whatever the outcome, so a failed job survives only as a
            // dead letter.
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
