/*
 * Looks questions up by id in a map built once from the given list, where a repeated id keeps the
 * last question, and scores a pair from stems and concept tags.
 */
package com.calneno.ui.study

import com.calneno.data.entity.Question

/**
 * 基于题干字面（[TextSimilarity.questionSimilarity]）的 [Simularity]；语义向量不可用时的默认实现。
 * 同一 id 为 1，未知 id 为 0。
 */
class LexicalSimularity(questions: List<Question>) : Simularity {
    private val byId = questions.associateBy { it.id }

    override fun sim(a: Long, b: Long): Float {
        if (a == b) return 1f
        val qa = byId[a] ?: return 0f
        val qb = byId[b] ?: return 0f
        return TextSimilarity.questionSimilarity(qa.stem, qa.conceptTag, qb.stem, qb.conceptTag)
    }
}
