package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.calneno.data.entity.ReviewLog
import kotlinx.coroutines.flow.Flow

@Dao
interface ReviewLogDao {
    /**
     * Returns every review log at once, with no filter or ordering.
     */
    @Query("SELECT * FROM review_log")
    suspend fun getAll(): List<ReviewLog>

    @Insert
    suspend fun insert(log: ReviewLog): Long

    /** Every review time of every kind; re-emits whenever review_log changes. */
    @Query("SELECT ts FROM review_log")
    fun observeTimestamps(): Flow<List<Long>>

    @Query("SELECT COUNT(*) FROM review_log WHERE cardKind = :kind AND ts >= :since")
    suspend fun countSince(kind: String, since: Long): Int

    /**
     * Each review's logged gap since the card's previous review, and whether it was recalled
     * (rating above [againRating]); for the stats' observed forgetting curve.
     */
    @Query("SELECT elapsedDays AS gap_days, rating > :againRating AS correct FROM review_log")
    fun observeGapRows(againRating: Int): Flow<List<ReviewGapRow>>
}
