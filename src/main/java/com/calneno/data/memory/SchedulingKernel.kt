/*
 * Implementations turn a half-life and difficulty into a KernelState, then pass that state through
 * each review. The next interval depends on a recall target and a ceiling in days.
 */
package com.calneno.data.memory

/**
 * A spaced-repetition algorithm: seeds, reviews and schedules [KernelState]s.
 */
interface SchedulingKernel {
    val id: String
    fun seedFromHalfLife(halfLifeDays: Double, difficulty: Double): KernelState
    fun recall(state: KernelState, elapsedDays: Double): Double
    fun review(state: KernelState, elapsedDays: Double, rating: KernelRating, conf: Confidence?): KernelState
    fun nextIntervalDays(
        state: KernelState,
        rating: KernelRating,
        targetRecall: Double,
        maxIntervalDays: Double,
    ): Double
}
