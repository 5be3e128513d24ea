package com.calneno.ui.habit

import java.time.LocalDate
import java.time.YearMonth

/**
 * Guard days (断签保护): a single missed day with checked days on both sides doesn't break the run.
 * Patterns come from [monthMissPattern].
 */
object HabitGuard {
    /** Zero-based indices of the pattern's guarded misses. */
    fun guardedIndices(pattern: List<Boolean?>): Set<Int> =
        pattern.indices.filter { i ->
            pattern[i] == true && pattern.getOrNull(i - 1) == false && pattern.getOrNull(i + 1) == false
        }.toSet()
}

/**
 * One entry per day of [month]: true = missed, false = checked, null = not over yet (after today,
 * or today while unchecked).
 */
fun monthMissPattern(checked: Set<LocalDate>, month: YearMonth, today: LocalDate): List<Boolean?> =
    (1..month.lengthOfMonth()).map { day ->
        val date = month.atDay(day)
        when {
            date in checked -> false
            date.isBefore(today) -> true
            else -> null
        }
    }

/** Checked days in the run that ends at the month's last settled day, guarded misses bridging it. */
fun monthStreakThrough(pattern: List<Boolean?>): Int {
    val guarded = HabitGuard.guardedIndices(pattern)
    var streak = 0
    for (i in pattern.indices.reversed()) {
        when (pattern[i]) {
            null -> continue
            false -> streak++
            true -> if (i !in guarded) break
        }
    }
    return streak
}

/** A past unchecked day can be checked in afterwards when the setting allows make-up check-ins. */
fun isMakeUpEligible(done: Boolean, makeupAllowed: Boolean, day: LocalDate, today: LocalDate): Boolean =
    !done && makeupAllowed && day.isBefore(today)
