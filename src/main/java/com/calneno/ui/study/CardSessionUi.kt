/*
 * Holds a study session's card queue, the current position, and the counts of known, vague and
 * unknown answers.
 */
package com.calneno.ui.study

import com.calneno.data.entity.Word

// 카드 학습 세션 화면 상태
data class CardSessionUi(
    val queue: List<Word> = emptyList(),
    val index: Int = 0,
    val knownCount: Int = 0,
    val vagueCount: Int = 0,
    val unknownCount: Int = 0,
) {
    val total: Int get() = queue.size
    val current: Word? get() = queue.getOrNull(index)
    /**
     * True once index passes the last card, so an empty queue counts as finished.
     */
    val finished: Boolean get() = index >= queue.size
}
