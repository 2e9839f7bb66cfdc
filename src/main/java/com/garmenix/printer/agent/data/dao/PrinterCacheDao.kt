package com.garmenix.printer.agent.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garmenix.printer.agent.data.entity.PrinterCacheEntity

@Dao
interface PrinterCacheDao {
    @Query("SELECT * FROM printers")
    suspend fun all(): List<PrinterCacheEntity>

    @Query("DELETE FROM printers")
    suspend fun clearAll(): Int

    /** Same agentId replaces the row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rows: List<PrinterCacheEntity>)
}
