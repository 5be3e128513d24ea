package com.calneno.ui.habit

import com.calneno.data.entity.Habit
import java.time.LocalDate

/** The habit list: items in list order plus today's totals. */
data class HabitListUiState(
    val habits: List<HabitItemUi> = emptyList(),
    val todayCheckInCount: Int = 0,
    val topStreak: Int = 0,
)

/** One list row: the habit with its check-in figures. */
data class HabitItemUi(
    val habit: Habit,
    val checkInDates: Set<LocalDate>,
    val completionDays: Int,
    val totalAmount: Int,
    val todayAmount: Int,
    val streak: Int,
    val checkedInToday: Boolean,
    val todayNote: String,
    /** Share of checked days in the weekly window, 0..1. */
    val weeklyCompliance: Float,
)

/** The habit shown by the calendar. */
data class HabitDetailUi(
    val habit: Habit,
    val checkInDates: Set<LocalDate>,
    val totalDays: Int,
    val totalAmount: Int,
    val streak: Int,
)

/** A habit with today's state, as the focus page shows it. */
data class HabitUi(
    val habit: Habit,
    val todayDone: Boolean,
    val totalDays: Int,
    val streak: Int,
)

/** A habit checked on a day of the global calendar. */
data class CheckedHabit(val habitId: Long, val name: String)
