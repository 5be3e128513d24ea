/*
 * Builds each combined emission from the latest per-habit pairs, pairing the fixed habit list with
 * a map from habit id to check-ins.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Habit

import kotlinx.coroutines.flow.FlowCollector

class HabitCombineTransform(
    private val habits: List<Habit>
) {
    suspend fun transform(
        collector: FlowCollector<Pair<List<Habit>, Map<Long, List<CheckIn>>>>,
        pairs: Array<Pair<Long, List<CheckIn>>>
    ) {
        // If ids repeat, associate keeps the last pair, so pairs (1, a) and (1, b) give {1: b}.
        collector.emit(habits to pairs.associate { pair -> pair.first to pair.second })
    }
}
