package com.calneno.ui.study

import com.calneno.data.entity.Question
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A quiz order: [questions] in play order, [drillIds] the questions to mark as the later card of a
 * confusable pair, and [semantic] true when the order rests on sentence vectors.
 */
data class QuestionQueuePlan(
    val questions: List<Question>,
    val drillIds: Set<Long> = emptySet(),
    val semantic: Boolean = false,
)

/**
 * Orders [session] for a quiz. With neither interleaving the session is kept as given; otherwise
 * [QueueBuilder] spreads similar questions apart (buffers come from [pool]) and pairs confusable
 * ones, by [LexicalInterleave.DEFAULT]. Similarity is lexical, or by [embed] vectors when
 * [semanticInterleaving] is on and every question got one; a question without a vector (e.g. the
 * model failed to load) sends the whole plan back to lexical similarity.
 */
suspend fun planQuestionQueue(
    session: List<Question>,
    pool: List<Question>,
    interleaving: Boolean,
    semanticInterleaving: Boolean,
    embed: (String) -> FloatArray?,
): QuestionQueuePlan {
    if (!interleaving && !semanticInterleaving) return QuestionQueuePlan(session)
    return withContext(Dispatchers.Default) {
        val all = session + pool
        val vectors = if (semanticInterleaving) EmbeddingSimularity(all, embed).takeIf { it.unresolvedCount == 0 } else null
        val sim: Simularity = vectors ?: LexicalSimularity(all)
        val policy = LexicalInterleave.DEFAULT
        // Urgency falls with the position, so the builder starts from the given order.
        val due = session.mapIndexed { i, q -> QueueItem(q.id, (session.size - i).toFloat(), q.subject) }
        val buffers = pool.map { QueueItem(it.id, 0f, it.subject) }
        val plan = QueueBuilder.build(due, sim, buffers, QueueBuilder.confusablePairs(due, sim, policy), policy)
        val byId = all.associateBy { it.id }
        QuestionQueuePlan(plan.queue.mapNotNull { byId[it.id] }, drillNoteIds(plan.queue, plan.drills), vectors != null)
    }
}
