/*
 * Lays out one month as a Monday-first calendar grid: a weekday header row, then rows of seven
 * equal-width cells. Null entries before day 1 become blank spacers. Each real date becomes a
 * GlobalDayCell whose flags come from today, selectedDate and the key sets of the two maps. Taps
 * pass the date unchanged to onSelectDate.
 */
package com.calneno.ui.habit

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.calneno.data.SystemEvent
import com.calneno.ui.theme.AppTexts
import com.calneno.ui.theme.AppTheme

import java.time.LocalDate
import java.time.YearMonth

/**
 * Renders the month grid for [shownMonth] as animated content of the month card.
 * Weeks start on Monday; cells before the first day are blank filler (no text).
 */
@Composable
internal fun AnimatedContentScope.MonthCardContent(
    shownMonth: YearMonth,
    texts: AppTexts,
    selectedDate: LocalDate,
    checkInsByDate: Map<LocalDate, List<CheckedHabit>>,
    eventsByDate: Map<LocalDate, List<SystemEvent>>,
    month: YearMonth,
    onSelectDate: (LocalDate) -> Unit,
) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(AppTheme.space.xs))
            // Weekday header.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each label gets weight 1f, the same share as each grid cell below, so labels
                // line up with their columns when weekHeader holds seven entries.
                weekHeader.forEach { dow ->
                    Text(
                        text = dow,
                        modifier = Modifier.weight(1f),
                        style = texts.caption,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(modifier = Modifier.height(AppTheme.space.sm))

            // Read once per composition from the system clock in the default zone, so every cell
            // compares against the same date.
            val today = LocalDate.now()
            val firstOfMonth = shownMonth.atDay(1)
            // Weekday of day 1: Monday = 1 … Sunday = 7. Leading blanks =
            // (dayOfWeek.value - 1) for a Monday-first week.
            val leadingBlanks = firstOfMonth.dayOfWeek.value - 1
            // Example: a month whose day 1 is a Wednesday (value 3) gets 2 nulls, so a 31-day
            // month yields 33 entries before padding.
            val days = List(leadingBlanks) { null } +
                (1..shownMonth.lengthOfMonth()).map { shownMonth.atDay(it) }
            // Pad to whole weeks.
            val cells = padToFullWeeks(days)

            // chunked(7) may leave a final chunk shorter than seven, which the repeat below fills.
            cells.chunked(7).forEach { week ->
                // One row per week, with a small gap below each row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = AppTheme.space.sm),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    week.forEach { date ->
                        if (date != null) {
                            // Presence is tested on map keys only, so a date mapped to an empty
                            // list still counts as having check-ins or events. isInMonth compares
                            // shownMonth with month, so every cell in this grid gets the same
                            // value.
                            GlobalDayCell(
                                date = date,
                                isToday = date == today,
                                isSelected = date == selectedDate,
                                hasCheckIns = date in checkInsByDate.keys,
                                hasEvents = date in eventsByDate.keys,
                                isInMonth = shownMonth == month,
                                onClick = { onSelectDate(date) },
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // The blank takes the same weight as a day cell, which keeps day 1
                            // under its weekday label.
                            Spacer(modifier = Modifier.weight(1f).aspectRatio(1f))
                        }
                    }
                    // Fill short rows up to 7 cells.
                    repeat(7 - week.size) {
                        // For example, a final chunk of 5 gets two spacers here.
                        Spacer(modifier = Modifier.weight(1f).aspectRatio(1f))
                    }
                }
            }
        }
    }
