/*
 * Turns an ordered question list into a queue plan through planQuestionQueue. With fewer than ten
 * questions the session holds them all and the pool is empty; 25 questions split into 10 and 15.
 */
package com.calneno.ui.study

import com.calneno.data.AppSettings
import com.calneno.data.entity.Question
import kotlinx.coroutines.CoroutineScope

/**
 * 混合クイズ(全科目)のキュー配置を決める小関数。
 *
 * 並び順の先頭 10 問をセッション、残りをプールとして [planQuestionQueue] に渡す。
 * 通常のインターリーブは行わず、意味インターリーブは設定に従う。
 */
class MixedQuizPlan(
    private val ordered: List<Question>,
    private val settings: AppSettings,
    private val embed: (String) -> FloatArray?,
) {
    suspend operator fun invoke(scope: CoroutineScope): QuestionQueuePlan =
        planQuestionQueue(
            session = ordered.take(10),
            pool = ordered.drop(10),
            interleaving = false,
            semanticInterleaving = settings.semanticInterleaveEnabled,
            embed = embed,
        )
}
