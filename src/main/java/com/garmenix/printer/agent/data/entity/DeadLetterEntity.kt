package com.garmenix.printer.agent.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Dead letter table — jobs ที่ล้มเหลวถาวร */
@Entity(tableName = "dead_letter")
data class DeadLetterEntity(
    @PrimaryKey val id: String,
    val printerId: String,
    val type: String,
    val dataJson: String,
    val error: String,
    val failedAt: Long,
)
