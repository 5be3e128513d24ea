/*
 * Forwards, for each emitted list of mistakes, their subjects with duplicates removed, in order of
 * first appearance.
 */
package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake
import kotlinx.coroutines.flow.FlowCollector

internal class MistakeSubjectsCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<List<Mistake>> {
    override suspend fun emit(value: List<Mistake>) = downstream.emit(value.map { it.subject }.distinct())
}
