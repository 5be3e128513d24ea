/*
 * For each detail state, emits the redo question context. If no mistake is loaded, or its note
 * yields no linked question id, it emits one default context; otherwise it emits every value of
 * redoQuestionContextFlow, run on Dispatchers.Default.
 */
package com.calneno.ui.mistake

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn

internal class MistakeRedoContextTransform(
    private val viewModel: MistakeViewModel,
) {
    suspend fun invoke(collector: FlowCollector<RedoQuestionContext>, state: MistakeDetailState) {
        val redoLinkedId = state.mistake?.let { linkedQuestionId(it.note) }
        val ctx =
            if (redoLinkedId == null) flowOf(RedoQuestionContext())
            else redoQuestionContextFlow(viewModel, redoLinkedId).flowOn(Dispatchers.Default)
        collector.emitAll(ctx)
    }
}
