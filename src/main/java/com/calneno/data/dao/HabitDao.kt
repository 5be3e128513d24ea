/*
 * Room DAO for habits; insert returns the new id, and update takes several rows at once.
 */
package com.calneno.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.calneno.data.entity.Habit
import kotlinx.coroutines.flow.Flow

@Dao
interface HabitDao {
    /**
     * No ORDER BY, so callers must sort, for example by sortOrder.
     */
    @Query("SELECT * FROM habit")
    fun observeAll(): Flow<List<Habit>>

    @Query("SELECT * FROM habit ORDER BY id")
    suspend fun getAll(): List<Habit>

    /**
     * Returns -1 on an empty table, so max + 1 gives 0 for the first habit.
     */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM habit")
    suspend fun maxSortOrder(): Int

    @Insert
    suspend fun insert(habit: Habit): Long

    @Update
    suspend fun update(vararg habits: Habit)
}
