/*
 * Turns a flow of mistake lists into a flow of distinct subject lists by collecting each list
 * through MistakeSubjectsCollector.
 */
package com.calneno.ui.mistake

import com.calneno.data.entity.Mistake
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MistakeSubjectsFlow(
    private val source: Flow<List<Mistake>>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) = source.collect(MistakeSubjectsCollector(collector))
}
