/*
 * Wraps a downstream collector so that every check-in list from one habit's stream is re-emitted
 * paired with that habit's id.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Habit

import kotlinx.coroutines.flow.FlowCollector

class HabitCheckInsCollector(
    private val collector: FlowCollector<Pair<Long, List<CheckIn>>>,
    private val habit: Habit
) : FlowCollector<List<CheckIn>> {
    override suspend fun emit(value: List<CheckIn>) {
        collector.emit(habit.id to value)
    }
}
