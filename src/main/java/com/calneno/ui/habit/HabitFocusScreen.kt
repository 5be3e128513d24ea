/*
 * Shows a single habit from viewModel.habits in large type: its name, category, streak and total,
 * plus a button to check in for today. If the id is not in the current list, it shows an empty
 * state instead. Unlike the list screen, the button turns off once today is done.
 */
package com.calneno.ui.habit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.ui.components.AppButton
import com.calneno.ui.components.PageHeader
import com.calneno.ui.components.EmptyState
import com.calneno.ui.theme.AppTheme

/** 专注：只看一个习惯的连续天数、累计天数和今日打卡。 */
@Composable
fun HabitFocusScreen(habitId: Long, viewModel: HabitViewModel, onBack: () -> Unit) {
    val texts = AppTheme.texts
    val habits by viewModel.habits.collectAsStateWithLifecycle()
    // The habit is looked up again on every emission, so an id missing from the list gives null
    // and the empty state.
    val item = habits.firstOrNull { it.habit.id == habitId }

    Column(
        Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH),
        verticalArrangement = Arrangement.spacedBy(AppTheme.space.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Start alignment overrides the column's centering for the header only.
        PageHeader("专注", onBack, Modifier.align(Alignment.Start))
        if (item == null) {
            EmptyState(title = "找不到这个习惯", subtitle = "返回列表再选一个")
        } else {
            Text(item.habit.name, style = texts.largeTitle)
            Text(item.habit.category, style = texts.aux)
            Text("${item.streak}", style = texts.heroNumber)
            Text("连续天数 · 累计 ${item.totalDays} 次", style = texts.caption)
            // Once today is checked, the button is disabled and its label changes.
            AppButton(
                if (item.todayDone) "今日已打卡" else "打卡",
                { viewModel.checkInToday(habitId) },
                enabled = !item.todayDone,
            )
        }
    }
}
