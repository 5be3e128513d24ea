/*
 * Provides the building blocks of the habit calendars: a Monday-first weekday header, a helper
 * that pads a day list to whole weeks, a circular day cell for one habit, a gold bubble explaining
 * guarded days, and a rounded cell for the global calendar with activity dots. Padding appends
 * trailing nulls only: 31 entries get 4 nulls to make 35, and 28 get none. The cells hold no
 * state; the caller passes every flag and decides which days react to taps.
 */
package com.calneno.ui.habit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calneno.ui.theme.AppTheme
import java.time.LocalDate

/** Weekday header, Monday first. */
val weekHeader = listOf("一", "二", "三", "四", "五", "六", "日")

/** Pads [days] with trailing nulls to a multiple of 7. */
fun padToFullWeeks(days: List<LocalDate?>): List<LocalDate?> =
    days + List((7 - days.size % 7) % 7) { null }

/** A day of the habit calendar: filled when checked, gold when guarded, ringed when today. */
@Composable
fun DayCell(
    day: LocalDate,
    checked: Boolean,
    isToday: Boolean,
    canCheckin: Boolean,
    guarded: Boolean,
    onTap: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Order sets priority: a checked day shows success even if it is also guarded or can be
    // checked in, and a day with none of these stays transparent.
    val fill = when {
        checked -> colors.success
        guarded -> colors.goldSoft
        canCheckin -> colors.accentSoft
        else -> Color.Transparent
    }
    // Padding comes before clip, so the circle is inset by 2 dp with fill and ring drawn inside
    // it; today gets a 1.5 dp accent ring, other days a zero-width transparent one; clicks are
    // attached only when onTap is non-null.
    Box(
        modifier
            .aspectRatio(1f)
            .padding(2.dp)
            .clip(CircleShape)
            .background(fill)
            .border(if (isToday) 1.5.dp else 0.dp, if (isToday) colors.accent else Color.Transparent, CircleShape)
            .then(if (onTap != null) Modifier.clickable(onClick = onTap) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            day.dayOfMonth.toString(),
            style = AppTheme.texts.aux.copy(
                color = when {
                    // Text colour follows the fill: on-accent over success, gold ink over gold,
                    // primary text over accent-soft or transparent.
                    checked -> colors.onAccent
                    guarded -> colors.goldInk
                    else -> colors.primaryText
                },
                fontWeight = if (isToday) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
    }
}

/** Explains a tapped guard day. */
@Composable
fun GuardDayBubble(text: String) {
    // Uses the same gold soft and gold ink pair as a guarded day cell.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppTheme.radius.md))
            .background(AppTheme.colors.goldSoft)
            .padding(AppTheme.space.md),
        style = AppTheme.texts.aux.copy(color = AppTheme.colors.goldInk),
    )
}

/** A day of the global calendar with a dot for check-ins and one for device events. */
@Composable
fun GlobalDayCell(
    date: LocalDate,
    isToday: Boolean,
    isSelected: Boolean,
    hasCheckIns: Boolean,
    hasEvents: Boolean,
    isInMonth: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Days outside the shown month are drawn but ignore taps; a selected day gets the accent-soft
    // background.
    Column(
        modifier
            .aspectRatio(1f)
            .padding(2.dp)
            .clip(RoundedCornerShape(AppTheme.radius.sm))
            .background(if (isSelected) colors.accentSoft else Color.Transparent)
            .clickable(enabled = isInMonth, onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Today gets accent text and semibold weight; a selected day is semibold too.
        Text(
            date.dayOfMonth.toString(),
            style = AppTheme.texts.aux.copy(
                color = if (isToday) colors.accent else colors.primaryText,
                fontWeight = if (isToday || isSelected) FontWeight.SemiBold else FontWeight.Normal,
            ),
        )
        // The dots sit under the number; with neither flag the row is empty, and with both the
        // check-in dot is on the left.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            if (hasCheckIns) Spacer(Modifier.size(5.dp).clip(CircleShape).background(colors.success))
            if (hasEvents) Spacer(Modifier.size(5.dp).clip(CircleShape).background(colors.accent))
        }
    }
}
