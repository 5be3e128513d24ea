package com.calneno.ui.study

import com.calneno.data.entity.Question

/**
 * Plain UI state of one mock-exam session, built only from JVM `List`/`Map`/`Long` values.
 *
 * [deadlineTs] is the absolute deadline (null when there is no time limit), [paused] and
 * [autoSubmitted] are the session's control flags, [sessionId] and [examName] identify the persisted
 * session, [toGrade] holds the questions submitted without an answer, and [pausedAtTs] +
 * [pauseCountsTime] describe the current pause so the deadline can be re-derived on resume.
 * [nowTs] is passed in as data rather than read from the clock.
 */
internal data class MockExamUiState(
    val subject: String = "",
    val questions: List<Question> = emptyList(),
    val answers: Map<Long, Int> = emptyMap(),
    val index: Int = 0,
    val submitted: Boolean = false,
    val results: Map<Long, MockExamState.Answer> = emptyMap(),
    val sessionId: Long? = null,
    val examName: String = "",
    val deadlineTs: Long? = null,
    val paused: Boolean = false,
    val nowTs: Long = 0L,
    val toGrade: List<Long> = emptyList(),
    val autoSubmitted: Boolean = false,
    val pausedAtTs: Long? = null,
    val pauseCountsTime: Boolean = false,
) {
    val started: Boolean get() = questions.isNotEmpty()

    val total: Int get() = questions.size

    /**
     * Null when index is outside the list, which includes every index before questions load.
     */
    val current: Question? get() = questions.getOrNull(index)

    val answeredCount: Int get() = answers.size

    val gradedCount: Int get() = results.size

    /**
     * Stays 0 until submitted, even if results already hold entries, so a partial grading never
     * shows a score.
     */
    val correctCount: Int get() = if (submitted) results.values.count { it.correct } else 0

    /**
     * Only graded results count as wrong, never unanswered questions; e.g. 6 correct of 8 graded
     * gives 2 wrong and an accuracy of 75.
     */
    val wrongCount: Int get() = if (submitted) gradedCount - correctCount else 0

    // Measured against the graded results, not the full question list.
    val accuracyPercent: Int get() = if (gradedCount == 0) 0 else correctCount * 100 / gradedCount
}
