/*
 * Turns one habit's stream of check-in lists into a stream of (habit id, list) pairs by collecting
 * upstream through HabitCheckInsCollector, so that combined results stay keyed by habit.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Habit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HabitCheckInsFlow(
    private val upstream: Flow<List<CheckIn>>,
    private val habit: Habit,
) : Flow<Pair<Long, List<CheckIn>>> {
    override suspend fun collect(collector: FlowCollector<Pair<Long, List<CheckIn>>>) {
        upstream.collect(HabitCheckInsCollector(collector, habit))
    }
}
