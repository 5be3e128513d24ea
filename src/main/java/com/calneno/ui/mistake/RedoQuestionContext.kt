package com.calneno.ui.mistake

import com.calneno.data.entity.Question

/** The question linked to a mistake and the questions sharing its concept tag, to redo. */
data class RedoQuestionContext(
    val currentQuestion: Question? = null,
    val conceptQuestions: List<Question> = emptyList(),
)
