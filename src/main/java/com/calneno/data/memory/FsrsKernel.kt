/*
 * Schedules cards with FsrsModel's formulas and a fixed parameter array. Stability is passed
 * through sanitizeStability and difficulty is clamped to 1..10 before every formula. review picks
 * one of four stability updates: initialization for an unreviewed card, short-term for a review
 * less than a day after the last one, forgetting for AGAIN, and recall otherwise.
 */
package com.calneno.data.memory

import kotlin.math.pow

/**
 * FSRS 内核：[FsrsModel] 的公式，权重为给定的 21 个参数（缺省用 [FsrsModel.DEFAULT_PARAMS]）。
 * 没有稳定性的卡按首评初始化；同一天内的再评走短期稳定性。半衰期 [KernelState.hDays] 原样带过。
 */
class FsrsKernel(private val params: DoubleArray = FsrsModel.DEFAULT_PARAMS) : SchedulingKernel {
    override val id: String = "FSRS"

    /** 取使 `R(halfLifeDays) = 0.5` 的稳定性。 */
    override fun seedFromHalfLife(halfLifeDays: Double, difficulty: Double): KernelState {
        // Solves (1 + factor·h/S)^decay = 0.5 for S, the stability at which recall falls to one
        // half after h days.
        val s = FsrsModel.factor(params) * halfLifeDays / (0.5.pow(1.0 / FsrsModel.decay(params)) - 1.0)
        return KernelState(
            stability = FsrsModel.sanitizeStability(s),
            difficulty = difficulty.coerceIn(1.0, 10.0),
            cardState = CardState.REVIEW,
            hDays = halfLifeDays,
        )
    }

    override fun recall(state: KernelState, elapsedDays: Double): Double =
        FsrsModel.recall(params, FsrsModel.sanitizeStability(state.stability), elapsedDays.coerceAtLeast(0.0))

    override fun review(state: KernelState, elapsedDays: Double, rating: KernelRating, conf: Confidence?): KernelState {
        // Turns the enum position into a 1-based grade, so the first constant gives 1.
        val g = rating.ordinal + 1
        // A card with null stability has never been reviewed: elapsed days are ignored, and copy
        // keeps its hDays.
        if (state.stability == null) {
            return state.copy(
                stability = FsrsModel.initStability(params, g),
                difficulty = FsrsModel.initDifficulty(params, g.toDouble()),
                cardState = if (rating == KernelRating.AGAIN) CardState.LEARNING else CardState.REVIEW,
            )
        }
        val s = FsrsModel.sanitizeStability(state.stability)
        val d = state.difficulty.coerceIn(1.0, 10.0)
        val nextS = when {
            // The same-day test comes before the rating test, so an AGAIN within a day also takes
            // the short-term path.
            elapsedDays < 1.0 -> FsrsModel.shortTermStability(params, s, g.toDouble())
            rating == KernelRating.AGAIN -> FsrsModel.forgetStability(params, s, d, recall(state, elapsedDays))
            else -> FsrsModel.recallStability(params, s, d, recall(state, elapsedDays), g)
        }
        // AGAIN on a LEARNING card leaves it LEARNING, AGAIN on a REVIEW or RELEARNING card gives
        // RELEARNING, and any other rating gives REVIEW.
        val nextState = when {
            rating != KernelRating.AGAIN -> CardState.REVIEW
            state.cardState == CardState.LEARNING -> CardState.LEARNING
            else -> CardState.RELEARNING
        }
        return state.copy(
            stability = nextS,
            difficulty = FsrsModel.nextDifficulty(params, d, g.toDouble()),
            cardState = nextState,
        )
    }

    /**
     * The interval comes from the sanitized stability, the target recall and the cap passed in.
     */
    override fun nextIntervalDays(
        state: KernelState,
        rating: KernelRating,
        targetRecall: Double,
        maxIntervalDays: Double,
    ): Double = FsrsModel.nextIntervalDays(params, FsrsModel.sanitizeStability(state.stability), targetRecall, maxIntervalDays)
}
