/*
 * Room data access for the tickets table: lists rows newest first by time, looks them up by id,
 * inserts with replacement and deletes. Three thumb queries let ThumbRepair find oversized rows,
 * read thumb in substr slices and rewrite only that column.
 */
package com.zalvotra.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TicketRecordDao {
    /**
     * The Flow emits again whenever Room sees the tickets table change.
     */
    @Query("SELECT * FROM tickets ORDER BY time DESC")
    fun observeAll(): Flow<List<TicketRecord>>

    @Query("SELECT * FROM tickets ORDER BY time DESC")
    suspend fun all(): List<TicketRecord>

    @Query("SELECT * FROM tickets WHERE id = :id")
    suspend fun byId(id: String): TicketRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(record: TicketRecord)

    /**
     * REPLACE overwrites any existing row with a matching primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(records: List<TicketRecord>)

    /**
     * Room matches the row to delete by the record's primary key.
     */
    @Delete
    suspend fun delete(record: TicketRecord)

    @Query("DELETE FROM tickets WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM tickets")
    suspend fun clear()

    /** 按分块读取 thumb */
    @Query("SELECT substr(thumb, :start, :len) FROM tickets WHERE id = :id")
    suspend fun thumbChunk(id: String, start: Int, len: Int): String?

    /** 只更新缩略图字段（修复超大缩略图用） */
    @Query("UPDATE tickets SET thumb = :thumb WHERE id = :id")
    suspend fun updateThumb(id: String, thumb: String?)

    /** 找出缩略图字符数超过阈值的记录 */
    @Query("SELECT id FROM tickets WHERE length(thumb) > :maxChars")
    suspend fun idsWithHeavyThumb(maxChars: Int): List<String>
}
