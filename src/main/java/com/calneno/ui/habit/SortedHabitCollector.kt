/*
 * Sorts each habit list before passing it on: pinned habits come first, earliest pinnedAt first,
 * and then the rest by sortOrder.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.Habit

import kotlin.comparisons.compareBy

import kotlinx.coroutines.flow.FlowCollector

class SortedHabitCollector(
    private val collector: FlowCollector<List<Habit>>,
) : FlowCollector<List<Habit>> {
    override suspend fun emit(value: List<Habit>) {
        collector.emit(
            value.sortedWith(
                compareBy({ if (it.pinnedAt != null) 0 else 1 }, { it.pinnedAt ?: Long.MAX_VALUE }, { it.sortOrder })
            )
        )
    }
}
