package com.calneno.ui.habit

import com.calneno.data.entity.CheckIn
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

/** The categories a habit can take, in display order. */
val habitCategories = listOf("学习", "运动", "健康", "生活", "其他")

/** Position of [category] in [habitCategories]; unknown categories go last. */
fun categoryOrderIndex(category: String): Int =
    habitCategories.indexOf(category).let { if (it < 0) habitCategories.size else it }

/** The distinct days checked; dates that fail to parse are skipped. */
fun List<CheckIn>.toLocalDates(): Set<LocalDate> =
    mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }.toSet()

fun hasCheckInOn(checkIns: List<CheckIn>, date: LocalDate): Boolean = checkIns.any { it.date == date.toString() }

/**
 * Consecutive checked days ending today; while today is still unchecked the run ending yesterday
 * counts, so the streak only breaks once a whole day is missed.
 */
fun habitStreak(dates: Set<LocalDate>, today: LocalDate): Int {
    var day = if (today in dates) today else today.minusDays(1)
    var streak = 0
    while (day in dates) {
        streak++
        day = day.minusDays(1)
    }
    return streak
}

/** Days of the weekly window: 7, or fewer while the habit is younger than a week (at least 1). */
fun weeklyWindowDays(startDate: LocalDate, today: LocalDate): Int =
    (ChronoUnit.DAYS.between(startDate, today) + 1).coerceIn(1, 7).toInt()

/** Share of the [windowDays] days ending today that are checked. */
fun weekCompliance(dates: Set<LocalDate>, today: LocalDate, windowDays: Int): Float =
    (0 until windowDays).count { today.minusDays(it.toLong()) in dates }.toFloat() / windowDays

/** List order, as SortedHabitCollector gives it: pinned habits first (earliest pin first), then by sortOrder; [now] doesn't change it. */
fun List<HabitItemUi>.sortedForList(now: LocalTime): List<HabitItemUi> =
    sortedWith(compareBy({ it.habit.pinnedAt == null }, { it.habit.pinnedAt ?: Long.MAX_VALUE }, { it.habit.sortOrder }))
