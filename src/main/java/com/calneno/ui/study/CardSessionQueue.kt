package com.calneno.ui.study

import com.calneno.data.entity.Word

/**
 * 카드 학습 세션 큐 — 만료된 복습 카드 뒤에 오늘 목표만큼의 새 카드를 붙입니다.
 */
object CardSessionQueue {
    // 새 카드: 아직 한 번도 복습하지 않았고 다음 복습 시각도 없는 카드.
    fun isFresh(word: Word): Boolean = word.totalReviews == 0 && word.nextReviewAt <= 0L

    /**
     * - 복습: 다음 복습 시각이 1..[now] 인 카드를 예정 시각 오름차순으로 [dueCap] 개까지
     * - 새 카드 슬롯: `dailyWordGoal - todayReviewed` (0 미만이면 0)
     * - 새 카드: 생성 순으로 슬롯 수만큼
     */
    fun compose(
        words: List<Word>,
        now: Long,
        dailyWordGoal: Int,
        todayReviewed: Int,
        dueCap: Int,
    ): List<Word> {
        // Zero or negative times mean unscheduled and later times are not due yet; a negative
        // dueCap makes take throw.
        val due = words.asSequence()
            .filter { it.nextReviewAt in 1..now }
            .sortedBy { it.nextReviewAt }
            .take(dueCap)
            .toList()
        val newSlots = (dailyWordGoal - todayReviewed).coerceAtLeast(0)
        val fresh = if (newSlots == 0) {
            emptyList()
        } else {
            words.asSequence().filter(::isFresh).sortedBy { it.createdAt }.take(newSlots).toList()
        }
        // Fresh cards have nextReviewAt <= 0, so none of them is also in due.
        return due + fresh
    }
}
