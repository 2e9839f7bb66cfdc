/*
 * Per-job completion report carrying the job id, a success flag and a failure message.
 */
package com.garmenix.printer.agent.queue

data class JobDoneEvent(val jobId: String, val success: Boolean, val error: String?)
