/*
 * Room access to practice_record: per-question records newest first and their count, a live total,
 * every practice time, inserts and a full wipe.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.calneno.data.entity.PracticeRecord
import kotlinx.coroutines.flow.Flow

@Dao
interface PracticeDao {
    @Query("SELECT * FROM practice_record WHERE question_id = :questionId ORDER BY practiced_at DESC")
    fun observeByQuestion(questionId: Long): Flow<List<PracticeRecord>>

    @Query("SELECT COUNT(*) FROM practice_record WHERE question_id = :questionId")
    suspend fun countByQuestion(questionId: Long): Int

    /**
     * Re-emits the count whenever practice_record changes.
     */
    @Query("SELECT COUNT(*) FROM practice_record")
    fun observeTotal(): Flow<Int>

    /**
     * Every practiced_at value, unordered and unfiltered; callers must do any grouping by day.
     */
    @Query("SELECT practiced_at FROM practice_record")
    fun observeActivityTimestamps(): Flow<List<Long>>

    @Insert
    suspend fun insert(record: PracticeRecord): Long

    @Query("DELETE FROM practice_record")
    suspend fun deleteAll()
}
