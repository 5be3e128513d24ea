/*
 * Models forgetting as exponential decay, where recall halves once per half-life. Each review
 * multiplies the half-life by a factor that depends on the rating and the clamped difficulty. The
 * next interval is the time until recall falls to a target. Every method resolves the half-life
 * through halfLifeOf, which uses hDays first, then converts stability, and finally falls back to
 * MemoryState.NEW's half-life. So a state carrying only one of the two readings still works.
 * review writes both hDays and stability back, so both readings describe the same half-life.
 */
package com.calneno.data.memory

import kotlin.math.ln
import kotlin.math.pow

/**
 * 半衰期内核：回忆概率 `R(t) = 2^(-t/h)`；没有半衰期的卡按稳定性换算，两者都没有从 [MemoryState.NEW] 起步。
 * 稳定性按 FSRS 的定义给出（回忆率降到 90% 的天数，`h · log2(1/0.9)`），信心不影响半衰期。
 */
class HalfLifeKernel : SchedulingKernel {
    override val id: String = "HALF_LIFE"

    /**
     * Stability is derived, not passed in. For example, a 10-day half-life gives a stability of
     * about 1.52 days, since R90_PER_HALF_LIFE is about 0.152.
     */
    override fun seedFromHalfLife(halfLifeDays: Double, difficulty: Double): KernelState = KernelState(
        stability = halfLifeDays * R90_PER_HALF_LIFE,
        difficulty = difficulty,
        cardState = CardState.REVIEW,
        hDays = halfLifeDays,
    )

    /**
     * Negative elapsed time counts as zero, so the result stays at or below 1. For example, h = 4
     * with 8 elapsed days gives 2^-2 = 0.25.
     */
    override fun recall(state: KernelState, elapsedDays: Double): Double =
        2.0.pow(-elapsedDays.coerceAtLeast(0.0) / halfLifeOf(state))

    /**
     * AGAIN 半衰期减半（不低于新卡）、难度 +1；HARD ×1.2、难度 +0.5；GOOD ×(1 + 2/难度)；
     * EASY ×(1 + 4/难度)、难度 −0.5。难度夹在 1..10。
     */
    override fun review(state: KernelState, elapsedDays: Double, rating: KernelRating, conf: Confidence?): KernelState {
        val h = halfLifeOf(state)
        // The stored difficulty is clamped before use, so the GOOD and EASY divisors lie in 1..10.
        // At d = 1, GOOD triples h; at d = 10, it multiplies h by 1.2.
        val d = state.difficulty.coerceIn(MIN_DIFFICULTY, MAX_DIFFICULTY)
        val (nextH, nextD) = when (rating) {
            // Example with h = 6 and d = 5: AGAIN gives 3 and d = 6, HARD gives 7.2 and 5.5, GOOD
            // gives 8.4 and 5, and EASY gives 10.8 and 4.5.
            KernelRating.AGAIN -> (h * 0.5).coerceAtLeast(MemoryState.NEW.halfLifeDays) to d + 1.0
            KernelRating.HARD -> h * 1.2 to d + 0.5
            KernelRating.GOOD -> h * (1.0 + 2.0 / d) to d
            KernelRating.EASY -> h * (1.0 + 4.0 / d) to d - 0.5
        }
        // Any rating other than AGAIN moves the card to REVIEW. AGAIN keeps a LEARNING card in
        // LEARNING and sends every other card to RELEARNING.
        val nextState = when {
            rating != KernelRating.AGAIN -> CardState.REVIEW
            state.cardState == CardState.LEARNING -> CardState.LEARNING
            else -> CardState.RELEARNING
        }
        return state.copy(
            stability = nextH * R90_PER_HALF_LIFE,
            difficulty = nextD.coerceIn(MIN_DIFFICULTY, MAX_DIFFICULTY),
            cardState = nextState,
            hDays = nextH,
        )
    }

    /** 回忆概率降到 [targetRecall]（夹到 0.5..0.99）的天数：`h · log2(1/target)`，封顶 [maxIntervalDays]。 */
    override fun nextIntervalDays(
        state: KernelState,
        rating: KernelRating,
        targetRecall: Double,
        maxIntervalDays: Double,
    ): Double {
        val r = if (targetRecall.isFinite()) targetRecall.coerceIn(0.5, 0.99) else 0.9
        // The expression ln(1/r) / ln 2 equals log2(1/r). A target of 0.9 yields exactly the
        // stability, and a target of 0.5 yields one whole half-life.
        val raw = halfLifeOf(state) * ln(1.0 / r) / ln(2.0)
        // A zero or negative cap is raised to TEN_MINUTES_IN_DAYS before it is used as the upper
        // bound of coerceIn.
        return raw.coerceIn(0.0, maxIntervalDays.coerceAtLeast(FsrsModel.TEN_MINUTES_IN_DAYS))
    }

    /**
     * NaN, infinite, zero or negative readings are skipped in favour of the next source, so recall
     * and nextIntervalDays only divide by or multiply with a usable half-life.
     */
    private fun halfLifeOf(state: KernelState): Double =
        state.hDays?.takeIf { it.isFinite() && it > 0.0 }
            ?: state.stability?.takeIf { it.isFinite() && it > 0.0 }?.let { it / R90_PER_HALF_LIFE }
            ?: MemoryState.NEW.halfLifeDays

    /**
     * The difficulty bounds are applied both before and after the rating's change in review.
     */
    private companion object {
        const val MIN_DIFFICULTY = 1.0
        const val MAX_DIFFICULTY = 10.0

        /** 回忆率从 1 降到 0.9 用去的半衰期份数：log2(1/0.9) ≈ 0.152。 */
        val R90_PER_HALF_LIFE = ln(1.0 / 0.9) / ln(2.0)
    }
}
