/*
 * The main habit screen. It has a header with navigation links and a CSV export action, a summary
 * card with today's count and streaks, and one card per habit with its stats and buttons. Data
 * comes from the uiState and bestStreak flows. Export runs in a scope tied to this composition,
 * and the returned file path is shown under the links. The check-in button stays enabled after a
 * check-in and reads "再记一次", so repeat check-ins can be logged from here.
 */
package com.calneno.ui.habit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.AppPill
import com.calneno.ui.components.EmptyState
import com.calneno.ui.components.HeroSummaryCard
import com.calneno.ui.theme.AppTheme
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 习惯列表：今日概览、每个习惯的打卡情况与今日打卡，以及日历、专注、新建、总日历、契约、整理和导出的入口。
 */
@Composable
fun HabitListScreen(
    viewModel: HabitViewModel,
    onOpenCalendar: (Long) -> Unit,
    onOpenFocus: (Long) -> Unit,
    onCreateHabit: () -> Unit,
    onOpenGlobalCalendar: () -> Unit,
    onOpenContracts: () -> Unit,
    onOpenGlobalOrganize: () -> Unit,
) {
    val colors = AppTheme.colors
    val texts = AppTheme.texts
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val best by viewModel.bestStreak.collectAsStateWithLifecycle()
    // This scope is cancelled when the screen leaves composition, which also cancels an export
    // still running.
    val scope = rememberCoroutineScope()
    // It holds the path of the latest export and is null until the first one.
    var exported by remember { mutableStateOf<String?>(null) }
    val linkStyle = texts.aux.copy(color = colors.accentInk, fontWeight = FontWeight.Medium)

    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm),
    ) {
        item {
            Spacer(Modifier.height(AppTheme.space.sm))
            Text("习惯", style = texts.pageTitle)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onOpenGlobalCalendar) { Text("总日历", style = linkStyle) }
                TextButton(onClick = onOpenContracts) { Text("契约", style = linkStyle) }
                TextButton(onClick = onOpenGlobalOrganize) { Text("整理", style = linkStyle) }
                // exportCsv suspends, and the path is stored once the file has been written.
                TextButton(onClick = { scope.launch { exported = viewModel.exportCsv().path } }) {
                    Text("导出 CSV", style = linkStyle)
                }
            }
            exported?.let { Text("已导出：$it", style = texts.caption) }
            Spacer(Modifier.height(AppTheme.space.sm))
            HeroSummaryCard(
                label = "今日打卡",
                value = "${state.todayCheckInCount}/${state.habits.size}",
                caption = "最长连续 ${state.topStreak} 天 · 纪录 $best 天",
                actionLabel = "新建习惯",
                onAction = onCreateHabit,
            )
        }
        // The empty-state item is added after the summary, so the summary card still shows 0/0.
        if (state.habits.isEmpty()) {
            item { EmptyState(title = "还没有习惯", subtitle = "点「新建习惯」开始第一个") }
        }
        // Keying by habit id keeps card identity when habits are reordered, for example by
        // pinning.
        items(state.habits, key = { it.habit.id }) { item ->
            AppCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.habit.name, Modifier.weight(1f), style = texts.cardTitle)
                    // The pinned pill appears only when pinnedAt is non-null.
                    if (item.habit.pinnedAt != null) {
                        AppPill(colors.goldSoft, colors.goldInk, "置顶")
                        Spacer(Modifier.width(AppTheme.space.xs))
                    }
                    AppPill(colors.accentSoft, colors.accentInk, item.habit.category)
                }
                Spacer(Modifier.height(AppTheme.space.xs))
                Text(
                    "连续 ${item.streak} 天 · 本周 ${(item.weeklyCompliance * 100).roundToInt()}% · 累计 ${item.completionDays} 天",
                    style = texts.aux,
                )
                if (item.checkedInToday) {
                    Text(
                        "今日已打卡 ×${item.todayAmount}" + if (item.todayNote.isNotEmpty()) " · ${item.todayNote}" else "",
                        style = texts.caption.copy(color = colors.successInk),
                    )
                }
                Spacer(Modifier.height(AppTheme.space.sm))
                Row(horizontalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
                    // Both labels make the same call, so each tap records another check-in for
                    // today.
                    AppButton(
                        if (item.checkedInToday) "再记一次" else "打卡",
                        { viewModel.checkInToday(item.habit.id) },
                        Modifier.weight(1f),
                    )
                    AppButton("日历", { onOpenCalendar(item.habit.id) }, Modifier.weight(1f), secondary = true)
                    AppButton("专注", { onOpenFocus(item.habit.id) }, Modifier.weight(1f), secondary = true)
                }
            }
        }
        // The trailing spacer keeps the last card clear of the list's bottom edge.
        item { Spacer(Modifier.height(AppTheme.space.lg)) }
    }
}
