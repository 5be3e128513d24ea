package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.calneno.data.entity.ReviewLog

@Dao
interface ReviewLogDao {
    /**
     * Returns every review log at once, with no filter or ordering.
     */
    @Query("SELECT * FROM review_log")
    suspend fun getAllSince(): List<ReviewLog>

    @Insert
    suspend fun insert(log: ReviewLog): Long
}
