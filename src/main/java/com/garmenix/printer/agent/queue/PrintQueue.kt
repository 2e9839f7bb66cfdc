package com.garmenix.printer.agent.queue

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
    // Only the direct cause is described; deeper causes in the chain are not walked.
    if (cause != null) parts.add("cause=${cause.javaClass.name}${cause.message?.let { ": $it" } ?: ""}")
    // Capped at 500 characters, so a long message can cut off the cause part.
    return parts.joinToString(" | ").take(500)
}
