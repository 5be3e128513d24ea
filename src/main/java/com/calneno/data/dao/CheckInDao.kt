/*
 * Room DAO for habit check-ins; dates are yyyy-MM-dd strings, so ordering by date as text is also
 * chronological.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.calneno.data.entity.CheckIn
import kotlinx.coroutines.flow.Flow

@Dao
interface CheckInDao {
    @Query("SELECT * FROM check_in WHERE habitId = :habitId ORDER BY date")
    fun observeForHabit(habitId: Long): Flow<List<CheckIn>>

    @Query("SELECT * FROM check_in ORDER BY date")
    fun observeAll(): Flow<List<CheckIn>>

    /**
     * Grouped by habit, then by date within each habit.
     */
    @Query("SELECT * FROM check_in ORDER BY habitId, date")
    suspend fun getAll(): List<CheckIn>

    @Insert
    suspend fun insert(checkIn: CheckIn): Long
}
