/*
 * Fixed route strings for the study screens; none take arguments, so each constant is used
 * directly as the destination.
 */
package com.calneno.ui.nav

object StudyRoutes {
    /** The app's start destination. */
    const val HOME = "study/home"
    const val WORDS = "study/words"
    const val WORD_CREATE = "study/word/create"
    const val CARDS = "study/cards"
    const val QUIZ = "study/quiz"
    const val QUESTION_CREATE = "study/question/create"
    const val STATS = "study/stats"
    const val MOCK_EXAM = "study/exam"
    const val EXAM_RESULT = "study/exam/result"
}
