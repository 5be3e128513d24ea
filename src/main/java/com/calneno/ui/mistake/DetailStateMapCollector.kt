/*
 * Turns each emitted mistake into a loaded detail state tagged with the fixed id, then passes it
 * downstream.
 */
package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake
import kotlinx.coroutines.flow.FlowCollector

class DetailStateMapCollector(
    private val collector: FlowCollector<MistakeDetailState>,
    private val id: Long?,
) : FlowCollector<Mistake?> {
    override suspend fun emit(value: Mistake?) {
        // A null mistake is still emitted, with loaded set to true.
        collector.emit(
            MistakeDetailState(
                id = id,
                mistake = value,
                loaded = true,
            ),
        )
    }
}
