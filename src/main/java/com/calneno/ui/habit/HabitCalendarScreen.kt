/*
 * Shows one habit's streak and total, a month grid that pages, and a confirm dialog for make-up
 * check-ins. On entry it calls model.select(habitId) and reads model.detail. Until the detail for
 * this habit arrives, it ignores a detail that belongs to another habit. The month, the date
 * waiting for make-up and the selected guard date are passed to HabitCalendarScreenMonthContent as
 * MutableState objects rather than plain values. A non-null makeUpDate is what opens the dialog.
 */
package com.calneno.ui.habit

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.PageHeader
import com.calneno.ui.components.ConfirmDialog
import com.calneno.ui.components.StatTile
import com.calneno.ui.theme.AppTheme
import java.time.LocalDate
import java.time.YearMonth

/** 习惯月历：已打卡的日子、今天、断签保护日，以及允许时给过去的日子补卡。 */
@Composable
fun HabitCalendarScreen(habitId: Long, model: HabitViewModel, onBack: () -> Unit) {
    val texts = AppTheme.texts
    // Keyed on habitId, so opening another habit calls select again.
    LaunchedEffect(habitId) { model.select(habitId) }
    val selected by model.detail.collectAsStateWithLifecycle()
    // A detail left from another habit is not shown.
    val detail = selected?.takeIf { it.habit.id == habitId }
    // This is kept as a State object instead of a delegate because the object itself is handed to
    // the month content. It is read here through .value.
    val makeupAllowed = model.makeupAllowed.collectAsStateWithLifecycle()
    // The month is remembered only while the screen is composed, so coming back shows the current
    // month again.
    val month = remember { mutableStateOf(YearMonth.now()) }
    val makeUpDate = remember { mutableStateOf<LocalDate?>(null) }
    val selectedGuardDate = remember { mutableStateOf<LocalDate?>(null) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.md),
    ) {
        // Until the matching detail arrives, the header shows a generic title and both tiles read
        // 0.
        PageHeader(detail?.habit?.name ?: "习惯日历", onBack)
        Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
            StatTile("${detail?.streak ?: 0} 天", "连续", Modifier.weight(1f))
            StatTile("${detail?.totalDays ?: 0} 天", "累计", Modifier.weight(1f))
        }
        AppCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { month.value = month.value.minusMonths(1) }) { Text("‹ 上月", style = texts.aux) }
                Text(
                    "${month.value.year}年${month.value.monthValue}月",
                    Modifier.weight(1f),
                    style = texts.cardTitle,
                    textAlign = TextAlign.Center,
                )
                TextButton(onClick = { month.value = month.value.plusMonths(1) }) { Text("下月 ›", style = texts.aux) }
            }
            // The animating shownMonth is passed together with the month holder, which lets the
            // grid content read the target month.
            AnimatedContent(targetState = month.value, label = "habitMonth") { shownMonth ->
                HabitCalendarScreenMonthContent(
                    this, shownMonth, detail, texts, makeupAllowed, month, makeUpDate, selectedGuardDate,
                )
            }
        }
        // The hint follows the makeup setting, so when it is off the user is told where to turn it
        // on.
        Text(
            if (makeupAllowed.value) "点过去未打卡的日子可以补卡" else "补卡已关闭，可在设置中开启",
            style = texts.caption,
        )
    }

    // Confirming calls makeUp and then clears the date. Dismissing only clears it, which closes
    // the dialog in both cases.
    makeUpDate.value?.let { date ->
        ConfirmDialog(
            title = "补打卡",
            body = "给 $date 补一次打卡？",
            confirmLabel = "补卡",
            onConfirm = {
                model.makeUp(habitId, date)
                makeUpDate.value = null
            },
            onDismiss = { makeUpDate.value = null },
        )
    }
}
