/*
 * Room access to the pending_jobs queue: lists jobs oldest-first by createdAt, counts the backlog
 * per printer and in total, inserts or replaces jobs by id, and deletes one job or all of them.
 */
package com.garmenix.printer.agent.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garmenix.printer.agent.data.entity.PendingJobEntity

@Dao
interface PendingJobDao {
    @Query("SELECT * FROM pending_jobs ORDER BY createdAt")
    suspend fun all(): List<PendingJobEntity>

    /** per-lane backlog */
    data class LaneCount(val printerId: String, val cnt: Int)

    /**
     * Printers with no queued rows get no LaneCount, so a missing lane means zero.
     */
    @Query("SELECT printerId, COUNT(*) AS cnt FROM pending_jobs GROUP BY printerId")
    suspend fun laneCounts(): List<LaneCount>

    /**
     * REPLACE means inserting an existing id overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(job: PendingJobEntity)

    @Query("DELETE FROM pending_jobs WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT COUNT(*) FROM pending_jobs")
    suspend fun count(): Int

    @Query("DELETE FROM pending_jobs")
    suspend fun clearAll(): Int
}
