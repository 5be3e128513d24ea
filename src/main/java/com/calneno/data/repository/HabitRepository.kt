/*
 * Thin layer over the habit and check-in DAOs. It offers flows for screens to observe, suspend
 * reads for one-off snapshots, and writes that create habits, update them and record check-ins.
 */
package com.calneno.data.repository

import com.calneno.data.AppDatabase
import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Habit
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate

/** Habits and their check-ins. */
class HabitRepository(database: AppDatabase) {
    private val habits = database.habitDao()
    private val checkIns = database.checkInDao()

    fun observeAll(): Flow<List<Habit>> = habits.observeAll()

    fun observeCheckIns(habitId: Long): Flow<List<CheckIn>> = checkIns.observeForHabit(habitId)

    fun observeAllCheckIns(): Flow<List<CheckIn>> = checkIns.observeAll()

    suspend fun allHabits(): List<Habit> = habits.getAll()

    suspend fun allCheckIns(): List<CheckIn> = checkIns.getAll()

    /** New habits go to the end of the list. */
    suspend fun create(name: String, category: String, startDate: Long): Long =
        habits.insert(Habit(name = name, category = category, sortOrder = habits.maxSortOrder() + 1, startDate = startDate))

    /**
     * Every habit passed in goes to the DAO in a single call.
     */
    suspend fun update(vararg habit: Habit) = habits.update(*habit)

    /**
     * amount defaults to 1 and note to empty text, so a plain tap records a single unit.
     */
    suspend fun checkIn(habitId: Long, date: LocalDate, amount: Int = 1, note: String = "") {
        // The date is stored as LocalDate's yyyy-MM-dd text, which sorts lexically in date order.
        // Whether a second check-in on the same date adds a row or replaces one depends on the
        // DAO's insert.
        checkIns.insert(CheckIn(habitId = habitId, date = date.toString(), amount = amount, note = note))
    }
}
