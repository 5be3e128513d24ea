/*
 * Turns a flow of string lists into non-empty flags by collecting it through
 * MistakeEmptyFlagCollector.
 */
package com.calneno.ui.mistake

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MistakeHasItemsFlow(
    private val source: Flow<List<String>>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) = source.collect(MistakeEmptyFlagCollector(collector))
}
