package com.calneno.ui.mistake

/**
 * Carries the question of a wrong quiz answer and its intake priority into the capture that the
 * quiz opens next. One-shot and in-memory, like [MistakeCaptureHandoff].
 */
object QuizMistakeLink {
    private var offered: Pair<Long, Int>? = null

    @Synchronized
    fun offer(questionId: Long, priority: Int) {
        offered = questionId to priority
    }

    /** Returns null when nothing was offered or the offer was already taken. */
    @Synchronized
    fun take(): Pair<Long, Int>? = offered.also { offered = null }
}
