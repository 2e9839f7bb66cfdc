package com.garmenix.printer.agent.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Idempotency ledger — กัน event ซ้ำจาก retry/replay */
@Entity(tableName = "idempotency")
data class IdempotencyEntity(
    @PrimaryKey val key: String,
    val ts: Long,
)
