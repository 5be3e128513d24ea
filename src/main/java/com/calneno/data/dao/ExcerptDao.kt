package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.calneno.data.entity.Excerpt
import kotlinx.coroutines.flow.Flow

@Dao
interface ExcerptDao {
    /** A book's excerpts, oldest first. */
    @Query("SELECT * FROM excerpts WHERE bookId = :bookId ORDER BY created_at, id")
    fun observeByBook(bookId: Long): Flow<List<Excerpt>>

    @Query("SELECT * FROM excerpts WHERE bookId = :bookId ORDER BY created_at, id")
    suspend fun getByBook(bookId: Long): List<Excerpt>

    @Query("SELECT * FROM excerpts WHERE id = :id")
    fun observeById(id: Long): Flow<Excerpt?>

    @Query("SELECT * FROM excerpts WHERE id = :id")
    suspend fun getById(id: Long): Excerpt?

    /** Excerpts of every book due at [now], the most overdue first. */
    @Query("SELECT * FROM excerpts WHERE nextReviewAt <= :now ORDER BY nextReviewAt, id")
    suspend fun getDue(now: Long): List<Excerpt>

    @Insert
    suspend fun insert(excerpt: Excerpt): Long

    @Update
    suspend fun update(excerpt: Excerpt)

    /** Stability and creation time of every excerpt, for the stats' load forecast. */
    @Query("SELECT stability, created_at FROM excerpts")
    fun observeScheduledRows(): Flow<List<ScheduledExcerptRow>>
}
