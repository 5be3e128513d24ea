package com.calneno.ui.mistake

object MistakeMastery {
    /**
     * The minimum elapsed gap before the most recent checkpoint for the last two
     * checkpoints to count as a spaced pair.
     */
    const val MIN_GAP_DAYS: Double = 3.0

    /**
     * Whether a review history has earned mastery: the last two checkpoints both
     * passed AND the last one came at least [MIN_GAP_DAYS] after the one before.
     *
     * Only the two most recent entries are looked at; earlier entries are irrelevant
     * beyond needing at least two checks.
     *
     * @param history (passed, elapsedDaysSinceLast) per checkpoint, oldest first.
     */
    fun isMastered(history: List<Pair<Boolean, Double>>): Boolean {
        // Empty or single-entry history is never mastered.
        if (history.size < 2) return false
        // This gap is the days since the checkpoint before the last one.
        val (lastPassed, lastGap) = history.last()
        val prevPassed = history[history.size - 2].first
        // Exactly 3.0 days qualifies, while gaps from earlier entries are never checked.
        return lastPassed && prevPassed && lastGap >= MIN_GAP_DAYS
    }
}
