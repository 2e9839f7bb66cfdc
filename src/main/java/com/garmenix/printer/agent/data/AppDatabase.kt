package com.garmenix.printer.agent.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.garmenix.printer.agent.data.dao.DeadLetterDao
import com.garmenix.printer.agent.data.dao.DeadLetterDao_Impl
import com.garmenix.printer.agent.data.dao.IdempotencyDao
import com.garmenix.printer.agent.data.dao.PendingJobDao
import com.garmenix.printer.agent.data.dao.PrinterCacheDao
import com.garmenix.printer.agent.data.entity.DeadLetterEntity
import com.garmenix.printer.agent.data.entity.IdempotencyEntity
import com.garmenix.printer.agent.data.entity.PendingJobEntity
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity

/** Local Room database: printer cache, pending jobs, idempotency keys and dead letters. */
@Database(
    entities = [PrinterCacheEntity::class, PendingJobEntity::class, IdempotencyEntity::class, DeadLetterEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun printerCacheDao(): PrinterCacheDao
    abstract fun pendingJobDao(): PendingJobDao
    abstract fun idempotencyDao(): IdempotencyDao

    /** The dead-letter DAO's implementation is committed, so Room does not generate it. */
    fun deadLetterDao(): DeadLetterDao = DeadLetterDao_Impl(this)
}
