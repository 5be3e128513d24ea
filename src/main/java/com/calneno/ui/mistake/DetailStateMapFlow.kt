/*
 * Adapts a nullable mistake flow into a detail-state flow by wrapping each downstream collector.
 */
package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DetailStateMapFlow(
    private val source: Flow<Mistake?>,
    private val id: Long?,
) : Flow<MistakeDetailState> {
    override suspend fun collect(collector: FlowCollector<MistakeDetailState>) {
        // Each collect call starts a new collection of source and forwards its values in order.
        source.collect(
            DetailStateMapCollector(
                collector = collector,
                id = id,
            ),
        )
    }
}
