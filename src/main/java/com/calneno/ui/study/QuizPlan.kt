/*
 * Passes a ready session and pool unchanged to planQuestionQueue, taking both interleaving
 * switches from settings. StudyViewModel builds the session from the chosen subject and the pool
 * from all other subjects.
 */
package com.calneno.ui.study

import com.calneno.data.AppSettings
import com.calneno.data.entity.Question
import kotlinx.coroutines.CoroutineScope

/**
 * クイズのキュー構築。
 *
 * セッションとプールを、設定のインターリーブ/意味インターリーブ指定とともに [planQuestionQueue] に渡す。
 */
class QuizPlan(
    private val session: List<Question>,
    private val pool: List<Question>,
    private val settings: AppSettings,
    private val embed: (String) -> FloatArray?,
) {
    suspend operator fun invoke(scope: CoroutineScope): QuestionQueuePlan =
        planQuestionQueue(
            session = session,
            pool = pool,
            interleaving = settings.interleavingEnabled,
            semanticInterleaving = settings.semanticInterleaveEnabled,
            embed = embed,
        )
}
