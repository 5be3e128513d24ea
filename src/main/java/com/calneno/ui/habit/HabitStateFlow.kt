/*
 * Maps the combined (habits, check-ins by id) stream to HabitListUiState values by collecting
 * upstream through HabitStateCollector, giving one state per upstream emission.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Habit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HabitStateFlow(
    private val upstream: Flow<Pair<List<Habit>, Map<Long, List<CheckIn>>>>,
    private val viewModel: HabitViewModel,
) : Flow<HabitListUiState> {
    override suspend fun collect(collector: FlowCollector<HabitListUiState>) {
        upstream.collect(HabitStateCollector(collector, viewModel))
    }
}
