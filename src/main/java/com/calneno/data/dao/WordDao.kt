/*
 * Room DAO for word cards: the Flows re-emit when the words table changes, and the suspend queries
 * read once.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.calneno.data.entity.Word
import kotlinx.coroutines.flow.Flow

@Dao
interface WordDao {
    /** Newest first; re-emits whenever words changes. */
    @Query("SELECT * FROM words ORDER BY createdAt DESC, id DESC")
    fun observeAll(): Flow<List<Word>>

    /**
     * Unordered, so callers cannot rely on row order.
     */
    @Query("SELECT * FROM words")
    suspend fun getAll(): List<Word>

    /**
     * Null when no word has this id.
     */
    @Query("SELECT * FROM words WHERE id = :id")
    suspend fun getById(id: Long): Word?

    @Query("SELECT COUNT(*) FROM words WHERE status = :status")
    fun observeCountByStatus(status: String): Flow<Int>

    /** Every scheduled word (nextReviewAt > 0), for the tomorrow forecast and the stats. */
    @Query("SELECT nextReviewAt, halfLifeDays, lastReviewAt, createdAt, fsrsStability FROM words WHERE nextReviewAt > 0")
    fun observeScheduledMemoryRows(): Flow<List<ScheduledMemoryRow>>

    /**
     * Returns the id Room assigns; pass a Word with id 0 so the key is generated.
     */
    @Insert
    suspend fun insert(word: Word): Long

    /**
     * Matches by primary key and overwrites every column, scheduling fields included.
     */
    @Update
    suspend fun update(word: Word)
}
