package com.calneno.ui.study

import com.calneno.data.entity.Question
import com.calneno.data.memory.Confidence

/**
 * One quiz round: [subject] (null = every subject), the planned [questions] with their
 * [drillIds] (later card of a confusable pair) and whether the order is [semantic]; [index] is the
 * current question, [selected] its answer (null until answered) and [confidence] the level chosen
 * for it when [confidenceEnabled]. [shownAt] is when the current question appeared.
 */
internal data class QuizUiState(
    val subject: String? = null,
    val questions: List<Question> = emptyList(),
    val drillIds: Set<Long> = emptySet(),
    val semantic: Boolean = false,
    val started: Boolean = false,
    val loading: Boolean = false,
    val index: Int = 0,
    val selected: Int? = null,
    val confidence: Confidence? = null,
    val confidenceEnabled: Boolean = false,
    val correctCount: Int = 0,
    val answeredCount: Int = 0,
    val shownAt: Long = 0L,
) {
    val current: Question? get() = questions.getOrNull(index)

    /** A started round with every question passed, including a round that had none. */
    val finished: Boolean get() = started && index >= questions.size

    /** Null until the current question is answered. */
    val lastCorrect: Boolean? get() = selected?.let { s -> current?.let { it.answerIndex == s } }
}
