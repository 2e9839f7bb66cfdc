/*
 * Room row for one queued print job, keyed by id and tied to a printer lane by printerId.
 */
package com.garmenix.printer.agent.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_jobs")
data class PendingJobEntity(
    @PrimaryKey val id: String,
    val printerId: String,
    val type: String,
    val idempotencyKey: String?,
    val dataJson: String,          // serialized payload
    val createdAt: Long,
)
