/*
 * Plain JVM unit tests of the habit rules behind the screens. They cover streak counting, the
 * month miss pattern with its guarded days, make-up eligibility, the weekly compliance window,
 * list ordering and contract progress. Every input is built from a fixed today, so expected values
 * never depend on the clock.
 */
package com.calneno.habit

import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Contract
import com.calneno.data.entity.Habit
import com.calneno.ui.habit.HabitGuard
import com.calneno.ui.habit.HabitItemUi
import com.calneno.ui.habit.SortedHabitCollector
import com.calneno.ui.habit.contractProgress
import com.calneno.ui.habit.habitStreak
import com.calneno.ui.habit.isMakeUpEligible
import com.calneno.ui.habit.monthMissPattern
import com.calneno.ui.habit.monthStreakThrough
import com.calneno.ui.habit.sortedForList
import com.calneno.ui.habit.toLocalDates
import com.calneno.ui.habit.weekCompliance
import com.calneno.ui.habit.weeklyWindowDays
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth

class HabitsRulesTest {
    private val today = LocalDate.of(2024, 5, 20)
    /**
     * Turns day offsets into a set of dates counted back from today.
     */
    private fun days(vararg back: Long) = back.map { today.minusDays(it) }.toSet()

    @Test
    fun streakCountsBackFromTodayOrYesterdayAndSkipsBadDates() {
        // Offsets 0, 1 and 2 run unbroken, and the gap at offset 3 stops the count before offset
        // 4.
        assertEquals(3, habitStreak(days(0, 1, 2, 4), today))
        // Today still open: the run ending yesterday counts.
        assertEquals(2, habitStreak(days(1, 2, 4), today))
        // Neither today nor yesterday is checked, so there is no streak.
        assertEquals(0, habitStreak(days(2, 3), today))
        // The duplicate collapses into one date and the unparsable "bad" is dropped.
        val checkIns = listOf("2024-05-20", "2024-05-20", "bad").map { CheckIn(habitId = 1, date = it) }
        assertEquals(setOf(today), checkIns.toLocalDates())
    }

    @Test
    fun guardDaysAreLoneMissesBetweenCheckedDays() {
        val month = YearMonth.of(2024, 5)
        val checked = listOf(1, 2, 4, 5, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19).map { month.atDay(it) }.toSet()
        // Index i is day i+1: false means checked, true means missed, and null means today or
        // later.
        val pattern = monthMissPattern(checked, month, today)
        assertEquals(31, pattern.size)
        assertEquals(false, pattern[0])
        assertEquals(true, pattern[2])
        // The 20th is today: unchecked, it is still open, like the days after it.
        assertEquals(null, pattern[19])
        assertEquals(null, pattern[30])
        // Day 3 and day 11 are lone misses; days 6-7 are two in a row, so neither is guarded.
        assertEquals(setOf(2, 10), HabitGuard.guardedIndices(pattern))
        // The run back from the 19th bridges day 11 but stops at the unguarded days 6-7.
        assertEquals(11, monthStreakThrough(pattern))
        // With no check-ins every past day is a miss, so no run exists.
        assertEquals(0, monthStreakThrough(monthMissPattern(emptySet(), month, today)))
    }

    @Test
    fun makeUpOnlyForPastUncheckedDaysWhenAllowed() {
        // The arguments are: already checked, make-up allowed, the day, and today. Only a past
        // unchecked day with make-up allowed qualifies.
        assertTrue(isMakeUpEligible(false, true, today.minusDays(3), today))
        assertFalse(isMakeUpEligible(false, false, today.minusDays(3), today))
        assertFalse(isMakeUpEligible(true, true, today.minusDays(3), today))
        assertFalse(isMakeUpEligible(false, true, today, today))
    }

    @Test
    fun weeklyComplianceUsesAWindowOfUpToSevenDays() {
        // The window runs from the start day through today, capped at 7. A start two days back
        // gives 3, and a future start still gives 1.
        assertEquals(7, weeklyWindowDays(today.minusDays(30), today))
        assertEquals(3, weeklyWindowDays(today.minusDays(2), today))
        assertEquals(1, weeklyWindowDays(today.plusDays(2), today))
        // In a 7-day window offsets 0, 3 and 6 count, while 7 and 10 fall outside: 3/7.
        assertEquals(3f / 7, weekCompliance(days(0, 3, 6, 7, 10), today, 7), 1e-6f)
        // With a window of 3, offsets 0 and 2 count: 2/3.
        assertEquals(2f / 3, weekCompliance(days(0, 2), today, 3), 1e-6f)
    }

    @Test
    fun listPutsPinnedFirstThenSortOrder() {
        fun habit(id: Long, order: Int, pinnedAt: Long? = null) =
            Habit(id = id, name = "h$id", category = "学习", sortOrder = order, pinnedAt = pinnedAt, startDate = 0)
        val habits = listOf(habit(1, 2), habit(2, 0), habit(3, 5, pinnedAt = 200), habit(4, 1), habit(5, 9, pinnedAt = 100))
        var collected: List<Habit> = emptyList()
        runBlocking { SortedHabitCollector(FlowCollector { collected = it }).emit(habits) }
        // Pinned habits come first by ascending pinnedAt (5 then 3), followed by the rest by
        // sortOrder 0, 1, 2 (ids 2, 4, 1).
        assertEquals(listOf(5L, 3L, 2L, 4L, 1L), collected.map { it.id })
        val items = habits.map { HabitItemUi(it, emptySet(), 0, 0, 0, 0, false, "", 0f) }
        // With empty check-ins and zero counts, sorting the UI items at noon gives the same order.
        assertEquals(listOf(5L, 3L, 2L, 4L, 1L), items.sortedForList(LocalTime.NOON).map { it.habit.id })
    }

    @Test
    fun contractProgressCountsDistinctDaysOfItsHabitInsideItsWindow() {
        val contract = Contract(habitId = 1, promiseText = "", goalCount = 3, startDate = "2024-05-10", targetDate = "2024-05-20")
        val checkIns = listOf(
            CheckIn(habitId = 1, date = "2024-05-09"), CheckIn(habitId = 1, date = "2024-05-10"),
            CheckIn(habitId = 1, date = "2024-05-10"), CheckIn(habitId = 2, date = "2024-05-11"),
            CheckIn(habitId = 1, date = "2024-05-20"), CheckIn(habitId = 1, date = "2024-05-21"),
        )
        // The start day counts once despite two rows, and the target day counts too, which makes
        // 2. The day before the start, the day after the target, and habit 2's row are left out.
        assertEquals(2, contractProgress(contract, checkIns))
    }
}
