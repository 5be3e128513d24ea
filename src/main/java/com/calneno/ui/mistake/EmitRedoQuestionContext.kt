/*
 * Emits one redo context: the looked-up question plus the questions returned for its concept tag.
 */
package com.calneno.ui.mistake

import kotlinx.coroutines.flow.FlowCollector

/** Emits the selected question with other questions in the same concept tag. */
internal suspend fun emitRedoQuestionContext(
    viewModel: MistakeViewModel,
    qid: Long,
    collector: FlowCollector<RedoQuestionContext>,
) {
    val linked = viewModel.questionRepository.getById(qid)
    // An unknown id emits a default-constructed context and returns before any concept-tag query.
    if (linked == null) {
        collector.emit(RedoQuestionContext())
        return
    }
    val conceptQuestions = viewModel.questionRepository.getByConceptTag(linked.conceptTag)
    collector.emit(
        RedoQuestionContext(
            currentQuestion = linked,
            conceptQuestions = conceptQuestions,
        ),
    )
}
