package com.calneno.ui.mistake

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits detail states for the selected id, or a single empty loaded state when none is selected. */
internal suspend fun emitDetailStates(
    viewModel: MistakeViewModel,
    collector: FlowCollector<MistakeDetailState>,
    id: Long?,
) {
    val states =
        if (id == null) {
            // With no id, one empty state marked loaded is emitted, so nothing waits on loading.
            flowOf(
                MistakeDetailState(
                    loaded = true,
                ),
            )
        } else {
            DetailStateMapFlow(
                source = viewModel.repository.observeById(id),
                id = id,
            )
        }
    // Suspends until the chosen flow completes, forwarding each of its values.
    collector.emitAll(states)
}
