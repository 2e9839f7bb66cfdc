package com.garmenix.printer.agent.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garmenix.printer.agent.data.entity.DeadLetterEntity

/** Implemented by the committed [DeadLetterDao_Impl]. */
@Dao
interface DeadLetterDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(row: DeadLetterEntity)

    @Query("DELETE FROM dead_letter")
    suspend fun clearAll(): Int

    @Query("DELETE FROM dead_letter WHERE id = :id")
    suspend fun delete(id: String)

    @Query("SELECT * FROM dead_letter ORDER BY failedAt DESC LIMIT 100")
    suspend fun recent(): List<DeadLetterEntity>

    @Query("SELECT COUNT(*) FROM dead_letter")
    suspend fun count(): Int
}
