/*
 * Forwards downstream, for each emitted list of strings, whether that list is non-empty.
 */
package com.calneno.ui.mistake

import kotlinx.coroutines.flow.FlowCollector

internal class MistakeEmptyFlagCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) = downstream.emit(value.isNotEmpty())
}
