package com.calneno.ui.study

/**
 * Answer sheet of one mock exam: [questionIds] in exam order, [answerCount] options per question
 * (a selection outside 0 until answerCount is never correct) and [answerKey] (question id → correct
 * option). Ids outside the exam are ignored; a later answer replaces an earlier one.
 */
internal class MockExamState(
    private val questionIds: List<Long>,
    private val answerCount: Int,
    private val answerKey: Map<Long, Int>,
) {
    /** One graded question: [selected] is null when it was left unanswered. */
    data class Answer(val correct: Boolean, val selected: Int?, val key: Int?)

    private val selections = HashMap<Long, Int>()

    fun answer(id: Long, selected: Int) {
        if (id in questionIds) selections[id] = selected
    }

    /** Grades every question in exam order; an unanswered one is not correct. */
    fun submit(): Map<Long, Answer> =
        questionIds.associateWith { id ->
            val selected = selections[id]
            val key = answerKey[id]
            Answer(selected != null && selected in 0 until answerCount && selected == key, selected, key)
        }
}
