/*
 * Shows every habit from allHabits, archived ones included, sorted active before archived, then by
 * category, with each group in sortOrder. A header opens each group. Each card can trade places
 * with a neighbour in its group, pin or unpin while active, and archive or restore. Every action
 * is a HabitViewModel call. The screen keeps no order of its own and redraws from whatever
 * allHabits emits.
 */
package com.calneno.ui.habit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calneno.data.entity.Habit
import com.calneno.ui.components.AppCard
import com.calneno.ui.components.PageHeader
import com.calneno.ui.theme.AppTheme

/** 整理习惯：按分类排列，置顶、归档，并在同一分类里调整顺序。 */
@Composable
fun OrganizeScreen(model: HabitViewModel, onBack: () -> Unit) {
    val texts = AppTheme.texts
    val all by model.allHabits.collectAsStateWithLifecycle()
    // Active habits first, then grouped by category, each group by sortOrder.
    val habits = all.sortedWith(compareBy<Habit>(HabitArchivedSelector, HabitCategorySelector).then(HabitSortOrderComparator()))
    // Moves stay inside a group, since the groups are ordered by their own keys.
    fun sameGroup(a: Habit, b: Habit?) = b != null && a.archived == b.archived && a.category == b.category

    Column(Modifier.fillMaxSize().padding(horizontal = AppTheme.space.pageH)) {
        PageHeader("整理习惯", onBack)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(AppTheme.space.sm)) {
            // Rows are keyed by habit id, so they keep their identity when a swap reorders the
            // list.
            itemsIndexed(habits, key = { _, h -> h.id }) { i, habit ->
                val prev = habits.getOrNull(i - 1)
                val next = habits.getOrNull(i + 1)
                // The header appears above the first habit of each group, including the very first
                // row, where prev is null.
                if (!sameGroup(habit, prev)) {
                    Text(if (habit.archived) "已归档 · ${habit.category}" else habit.category, style = texts.aux)
                }
                AppCard(Modifier.fillMaxWidth()) {
                    Text(habit.name + if (habit.pinnedAt != null) " · 置顶" else "", style = texts.cardTitle)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The !! is reached only while the button is enabled, because sameGroup is
                        // false for a null neighbour. The swap exchanges the two sortOrder values,
                        // so "up" trades places with the row just above.
                        TextButton(onClick = { model.swapOrder(habit, prev!!) }, enabled = sameGroup(habit, prev)) { Text("上移") }
                        TextButton(onClick = { model.swapOrder(habit, next!!) }, enabled = sameGroup(habit, next)) { Text("下移") }
                        // Pinning is offered only to active habits. An archived habit keeps any
                        // pinnedAt it had, and its title still shows the pin mark.
                        if (!habit.archived) {
                            TextButton(onClick = { model.togglePin(habit) }) {
                                Text(if (habit.pinnedAt == null) "置顶" else "取消置顶")
                            }
                        }
                        // Archiving flips the flag, so the habit moves into the archived groups at
                        // the end, since false sorts before true.
                        TextButton(onClick = { model.setArchived(habit, !habit.archived) }) {
                            Text(if (habit.archived) "恢复" else "归档")
                        }
                    }
                }
            }
        }
    }
}
