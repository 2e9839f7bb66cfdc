/*
 * Outcome of an enqueue: accepted, or rejected as a duplicate with a reason.
 */
package com.garmenix.printer.agent.queue

sealed class EnqueueResult {
    object Queued : EnqueueResult()
    data class Duplicate(val reason: String) : EnqueueResult()
}
