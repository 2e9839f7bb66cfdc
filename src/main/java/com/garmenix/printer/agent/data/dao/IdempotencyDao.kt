package com.garmenix.printer.agent.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garmenix.printer.agent.data.entity.IdempotencyEntity

/**
 * exists() treats rows older than since as absent even before pruneOlderThan removes them.
 */
@Dao
interface IdempotencyDao {
    /**
     * REPLACE overwrites ts for an existing key, so the exists() window restarts from the latest
     * upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: IdempotencyEntity)

    /** ถ้ามี key นี้อยู่แล้วตั้งแต่ [since] = retry/replay ของ event เดิม → ข้าม. */
    @Query("SELECT EXISTS(SELECT 1 FROM idempotency WHERE `key` = :key AND ts >= :since)")
    suspend fun exists(key: String, since: Long): Boolean

    /** ล้างแถวที่เก่ากว่า [before] เพื่อไม่ให้ DB บวม. */
    @Query("DELETE FROM idempotency WHERE ts < :before")
    suspend fun pruneOlderThan(before: Long): Int

    @Query("SELECT COUNT(*) FROM idempotency")
    suspend fun count(): Int

    /** wipe ทั้งหมด */
    @Query("DELETE FROM idempotency")
    suspend fun clearAll(): Int

    /** ล้างเฉพาะ transient key (queue./poll./sync./delivery.) — ไม่แตะ print.job/receipt/drawer */
    @Query("DELETE FROM idempotency WHERE `key` LIKE 'queue.%' OR `key` LIKE 'poll.%' OR `key` LIKE 'sync.%' OR `key` LIKE 'delivery.%'")
    suspend fun clearTransient(): Int

    /** ล้างเฉพาะ key เชิงการเงิน (print.job.* / receipt.* / drawer.*) */
    @Query("DELETE FROM idempotency WHERE `key` LIKE 'print.job.%' OR `key` LIKE 'receipt.%' OR `key` LIKE 'drawer.%'")
    suspend fun clearFinancial(): Int
}
