/*
 * Re-emits every upstream habit list in pinned-first order by collecting it through
 * SortedHabitCollector, without changing the habits themselves.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.Habit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HabitSortingFlow(
    private val upstream: Flow<List<Habit>>,
) : Flow<List<Habit>> {
    override suspend fun collect(collector: FlowCollector<List<Habit>>) {
        upstream.collect(SortedHabitCollector(collector))
    }
}
