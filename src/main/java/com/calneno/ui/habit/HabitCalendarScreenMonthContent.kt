/*
 * Renders one month of a habit calendar as a Monday-first grid of day cells, marking each day as
 * checked, guarded or open for a make-up check-in. It builds a miss pattern for the shown month
 * from the check-in dates and today, asks HabitGuard which day indices are guarded, and turns
 * those indices into dates. A tap only writes into caller-owned state, makeUpDate or
 * selectedGuardDate, and the caller reacts to it. A guard bubble and a monthly summary line follow
 * the grid when they apply.
 */
package com.calneno.ui.habit

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.calneno.ui.theme.AppTexts
import com.calneno.ui.theme.AppTheme
import java.time.LocalDate
import java.time.YearMonth

/**
 * Body of the month view: weekday header, day grid, guard-day bubble and monthly guard summary.
 */
@Composable
internal fun HabitCalendarScreenMonthContent(
    animatedScope: AnimatedContentScope,
    shownMonth: YearMonth,
    detail: HabitDetailUi?,
    texts: AppTexts,
    makeupAllowed: State<Boolean>,
    month: MutableState<YearMonth>,
    makeUpDate: MutableState<LocalDate?>,
    selectedGuardDate: MutableState<LocalDate?>,
) {
    with(animatedScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            Spacer(Modifier.height(AppTheme.space.xs))
            // Weekday header.
            Row(Modifier.fillMaxWidth()) {
                weekHeader.forEach {
                    Text(
                        it,
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Center,
                        style = texts.caption,
                    )
                }
            }
            Spacer(Modifier.height(AppTheme.space.sm))

            // Days grid (weeks). Guard pattern is computed for the shown month.
            val checked = detail?.checkInDates ?: emptySet()
            // Read once per recomposition, so the miss pattern, make-up eligibility and the today
            // highlight all agree on the same date.
            val today = LocalDate.now()
            val shownPattern = monthMissPattern(checked, shownMonth, today)
            val guardIdx = HabitGuard.guardedIndices(shownPattern)
            // Guarded indices are zero-based day offsets, so index 4 maps to the 5th of the shown
            // month.
            val guardedDatesForMonth = guardIdx.map { shownMonth.atDay(it + 1) }.toSet()
            val guardedStreak = monthStreakThrough(shownPattern)
            // Monday-first leading blanks: DayOfWeek Monday=1..Sunday=7.
            val firstDow = shownMonth.atDay(1).dayOfWeek.value
            // For a month starting on Wednesday (value 3), this gives 2 empty cells before day 1.
            val leadingBlanks = firstDow - 1
            val days: List<LocalDate?> = List(leadingBlanks) { null } +
                    (1..shownMonth.lengthOfMonth()).map { shownMonth.atDay(it) }
            // Pad to full weeks so the grid can be split into rows of 7.
            val padded = padToFullWeeks(days)
            // Each chunk of 7 becomes one week row; only the last chunk can hold fewer than 7
            // entries.
            padded.chunked(7).forEach { week ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = AppTheme.space.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    week.forEach { d ->
                        if (d == null) {
                            // Empty pad cell: equal width, no content.
                            Spacer(Modifier.weight(1f).aspectRatio(1f))
                        } else {
                            val done = d in checked
                            val canCheckin = isMakeUpEligible(done, makeupAllowed.value, d, today)
                            // Taps are enabled only while this month is the selected one.
                            val interactive = shownMonth == month.value
                            // A checked day is never drawn as guarded, even if its index is in the
                            // guarded set.
                            val guarded = !done && (d in guardedDatesForMonth)
                            DayCell(
                                day = d,
                                checked = done,
                                isToday = d == today,
                                canCheckin = canCheckin,
                                guarded = guarded,
                                onTap = when {
                                    // Branch order matters: a month that is not the selected one
                                    // gets no taps at all, and a day that is both make-up eligible
                                    // and guarded opens the make-up flow rather than the guard
                                    // bubble.
                                    !interactive -> null
                                    // The outer braces are the branch body; the inner lambda is
                                    // the value passed as onTap.
                                    canCheckin -> { ({ makeUpDate.value = d }) }
                                    guarded -> { ({ selectedGuardDate.value = d }) }
                                    else -> null
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    // Fill short weeks with equal-width empty cells.
                    repeat(7 - week.size) {
                        // Tops up a short final chunk to 7 equal-width cells; it draws nothing
                        // when the week is already full.
                        Spacer(Modifier.weight(1f).aspectRatio(1f))
                    }
                }
            }

            // Tapped guard day: bubble below the grid.
            selectedGuardDate.value?.takeIf { it in guardedDatesForMonth }?.let {
                // The takeIf check drops a selected guard date from another month, so the bubble
                // disappears when the shown month changes without clearing the state.
                Spacer(Modifier.height(AppTheme.space.sm))
                GuardDayBubble("未打卡（已用断签保护）")
            }

            // Monthly guard summary, shown only when this month has a guarded day.
            if (guardIdx.isNotEmpty()) {
                Spacer(Modifier.height(AppTheme.space.sm))
                // The streak comes from monthStreakThrough over the same pattern, and the count is
                // the number of guarded missed days.
                Text(
                    "本月连续 $guardedStreak 天（漏的 ${guardIdx.size} 天已用断签保护，不计入断签）",
                    style = texts.caption,
                )
            }
        }
    }
}
