/*
 * Bridges stored entities and the scheduling kernels. It maps the three review grades onto kernel
 * ratings, builds a KernelState from an excerpt or a word card, and computes a clamped recall
 * value for display.
 */
package com.calneno.data.memory

import com.calneno.data.entity.Excerpt
import com.calneno.data.entity.Word

/** 三档评分 → 内核四档：想起来 GOOD，模糊 HARD，忘了 AGAIN。 */
fun toKernelRating(grade: ReviewGrade): KernelRating = when (grade) {
    ReviewGrade.RECALL -> KernelRating.GOOD
    ReviewGrade.VAGUE -> KernelRating.HARD
    ReviewGrade.FORGET -> KernelRating.AGAIN
}

/** 书摘的内核状态：只存了稳定性，难度取新卡的；没复习过（稳定性为 null）时还在学习期。 */
fun kernelStateOf(excerpt: Excerpt): KernelState = KernelState(
    stability = excerpt.stability,
    difficulty = MemoryState.NEW.difficulty,
    cardState = if (excerpt.stability == null) CardState.LEARNING else CardState.REVIEW,
)

/** 单词卡的内核状态：两个内核各自的读数都带上，切换内核不丢。 */
fun kernelStateOf(word: Word): KernelState = KernelState(
    stability = word.fsrsStability,
    difficulty = word.difficulty,
    cardState = word.fsrsState,
    hDays = word.halfLifeDays,
)

/**
 * 展示用的回忆概率：状态缺稳定性但有半衰期时先按半衰期播种；负的经过天数按 0 算，结果夹到 0..1
 * （NaN 记 0）。
 */
fun SchedulingKernel.recallForDisplay(state: KernelState, elapsedDays: Double): Double {
    // A state with a half-life but no stability is seeded first, so a kernel that reads only
    // stability still gets a value. A state that already has stability is used unchanged.
    val usable = if (state.stability == null && state.hDays != null) {
        seedFromHalfLife(state.hDays, state.difficulty)
    } else {
        state
    }
    val r = recall(usable, elapsedDays.coerceAtLeast(0.0))
    // NaN is mapped to 0 first, because coerceIn would pass NaN through unchanged.
    return if (r.isNaN()) 0.0 else r.coerceIn(0.0, 1.0)
}
