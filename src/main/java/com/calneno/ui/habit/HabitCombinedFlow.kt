// combineInternal is internal to kotlinx.coroutines
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.calneno.ui.habit

import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Habit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

/**
 * Merges the per-habit pair flows into one stream of (habits, check-ins by id); as with combine,
 * nothing is emitted until every flow has emitted once, and after that each new value re-emits
 * with the latest value from all flows.
 */
class HabitCombinedFlow(
    private val flows: Array<Flow<Pair<Long, List<CheckIn>>>>,
    private val habits: List<Habit>
) : Flow<Pair<List<Habit>, Map<Long, List<CheckIn>>>> {
    override suspend fun collect(collector: FlowCollector<Pair<List<Habit>, Map<Long, List<CheckIn>>>>) {
        // The slot factory sizes the array to flows, and HabitCombineTransform, built with the
        // same habits, turns each filled array into the emitted pair.
        collector.combineInternal(
            flows,
            CombineSlotsFactory(flows),
            HabitCombineTransform(habits)::transform,
        )
    }
}
