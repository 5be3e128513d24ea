/*
 * Shows a month grid that merges every habit's check-in dates with the device calendar's events,
 * and under it the check-ins and events of the selected day. Habit data comes from
 * habitModel.uiState. Events and calendar accounts come from GlobalCalendarViewModel, whose load
 * is started again whenever the shown month or the permission flag changes. Without READ_CALENDAR
 * a button requests the permission, and the launcher's result is written into granted, which
 * triggers that reload. MonthCardContent draws the grid and reports tapped dates back through the
 * trailing lambda.
 */
package com.calneno.ui.habit

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 总日历：所有习惯按天的打卡，加上系统日历里选中那天的日程。 */
@Composable
fun GlobalCalendarScreen(model: GlobalCalendarViewModel, habitModel: HabitViewModel, onBack: () -> Unit) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val state by habitModel.uiState.collectAsStateWithLifecycle()
    val eventsByDate by model.eventsByDate.collectAsStateWithLifecycle()
    val accounts by model.accounts.collectAsStateWithLifecycle()
    var month by remember { mutableStateOf(YearMonth.now()) }
    var selectedDate by remember { mutableStateOf(LocalDate.now()) }
    // The value is read once when the screen first composes. After that it changes only through
    // the launcher callback below.
    var granted by remember { mutableStateOf(model.hasPermission()) }
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Turns each habit's date list into a map from date to the habits checked that day. For
    // example, habit A on d1 and d2 and habit B on d1 give d1 → [A, B] and d2 → [A]. The map is
    // rebuilt on every recomposition.
    val checkInsByDate = state.habits
        .flatMap { item -> item.checkInDates.map { it to CheckedHabit(item.habit.id, item.habit.name) } }
        .groupBy({ it.first }, { it.second })
    // Paging to a new month loads that month's events. A newly granted permission loads the
    // current month again, since load returns early while the permission is missing.
    LaunchedEffect(month, granted) { model.load(month) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.md),
    ) {
        PageHeader("总日历", onBack)
        AppCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Paging changes only month. selectedDate keeps its value, so the detail section
                // can show a day outside the visible month.
                TextButton(onClick = { month = month.minusMonths(1) }) { Text("‹ 上月", style = texts.aux) }
                Text("${month.year}年${month.monthValue}月", Modifier.weight(1f), style = texts.cardTitle, textAlign = TextAlign.Center)
                TextButton(onClick = { month = month.plusMonths(1) }) { Text("下月 ›", style = texts.aux) }
            }
            // The grid receives both the animating shownMonth and the current month, and a tap
            // sets selectedDate.
            AnimatedContent(targetState = month, label = "globalMonth") { shownMonth ->
                MonthCardContent(shownMonth, texts, selectedDate, checkInsByDate, eventsByDate, month) { selectedDate = it }
            }
        }
        if (!granted) {
            // The result arrives in the launcher callback above and sets granted, which restarts
            // the LaunchedEffect.
            TextButton(onClick = { askPermission.launch(Manifest.permission.READ_CALENDAR) }) {
                Text("允许读取系统日历，显示日程", style = texts.aux.copy(color = colors.accentInk))
            }
        }
        Text(selectedDate.toString(), style = texts.cardTitle)
        // A date with no entry falls back to an empty list rather than null.
        val checked = checkInsByDate[selectedDate].orEmpty()
        val events = eventsByDate[selectedDate].orEmpty()
        // The placeholder appears only when the day has neither check-ins nor events.
        if (checked.isEmpty() && events.isEmpty()) Text("这天没有打卡和日程", style = texts.aux)
        checked.forEach { Text("✓ ${it.name}", style = texts.body.copy(color = colors.successInk)) }
        // HH:mm gives 24-hour times, such as 09:05 or 18:30.
        val time = DateTimeFormatter.ofPattern("HH:mm")
        events.forEach { e ->
            val account = accounts.firstOrNull { it.id == e.calendarId }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The account color is the provider's ARGB int, which Color(Int) reads as alpha,
                // red, green and blue.
                Spacer(Modifier.size(8.dp).clip(CircleShape).background(account?.let { Color(it.color) } ?: colors.accent))
                Spacer(Modifier.width(AppTheme.space.sm))
                Text(e.title, Modifier.weight(1f), style = texts.body)
                Text(
                    (if (e.allDay) "全天" else Instant.ofEpochMilli(e.begin).atZone(ZoneId.systemDefault()).format(time)) +
                        (account?.let { " · ${it.displayName}" } ?: ""),
                    style = texts.caption,
                )
            }
        }
    }
}
