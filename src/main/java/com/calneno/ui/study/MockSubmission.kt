package com.calneno.ui.study

/**
 * A scored mock exam: [answers] of the answered questions, [toGrade] the unanswered ids (exam
 * order), [correctCount] of [answeredCount] answered, out of [total] questions.
 */
internal data class MockSubmission(
    val answers: Map<Long, MockExamState.Answer>,
    val toGrade: List<Long>,
    val correctCount: Int,
    val answeredCount: Int,
    val total: Int,
)
