/*
 * Turns each (habits, check-ins by habit id) emission into a HabitListUiState. For each habit it
 * derives dates, totals, today's amount, streak, note and weekly compliance into a HabitItemUi. It
 * then sorts the items by the current time of day and adds list-wide counts. Today is read once
 * per emission, so every item in one state is measured against the same day.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Habit

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

import kotlinx.coroutines.flow.FlowCollector

class HabitStateCollector(
    private val collector: FlowCollector<HabitListUiState>,
    private val viewModel: HabitViewModel,
) : FlowCollector<Pair<List<Habit>, Map<Long, List<CheckIn>>>> {
    override suspend fun emit(value: Pair<List<Habit>, Map<Long, List<CheckIn>>>) {
        val (habits, checkInsByHabit) = value
        val today = LocalDate.now()
        val items =
            habits.map { habit ->
                val checkIns = checkInsByHabit[habit.id].orEmpty()
                val dates = checkIns.toLocalDates()
                // habit.startDate holds epoch milliseconds, converted to a calendar day in the
                // device's default zone to bound the weekly window.
                val startDate =
                    Instant.ofEpochMilli(habit.startDate)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()
                val completionDays = dates.size
                val totalAmount = checkIns.sumOf { it.amount }
                val todayAmount = checkIns.filter { ci ->
                        val d = try {
                            LocalDate.parse(ci.date)
                        } catch (_: Throwable) {
                            null
                        }
                        d == today
                    }.sumOf { it.amount }
                val streak = habitStreak(dates, today)
                val checkedInToday = dates.contains(today)
                // Takes the check-in with the greatest date string, which need not be today's; a
                // blank or missing note becomes an empty string.
                val todayNote = checkIns.maxByOrNull { it.date }?.note?.takeIf { it.isNotBlank() }.orEmpty()
                val weeklyCompliance = weekCompliance(dates, today, weeklyWindowDays(startDate, today))
                HabitItemUi(
                    habit = habit,
                    checkInDates = dates,
                    completionDays = completionDays,
                    totalAmount = totalAmount,
                    todayAmount = todayAmount,
                    streak = streak,
                    checkedInToday = checkedInToday,
                    todayNote = todayNote,
                    weeklyCompliance = weeklyCompliance,
                )
            }
        val now = LocalTime.now()
        // Sorting uses the time of day, read separately from today; the counts below use the
        // unsorted items, since count and max do not depend on order.
        val sorted = items.sortedForList(now)
        collector.emit(
            HabitListUiState(
                habits = sorted,
                todayCheckInCount = items.count { it.checkedInToday },
                topStreak = items.maxOfOrNull { it.streak } ?: 0,
            )
        )
    }

}
