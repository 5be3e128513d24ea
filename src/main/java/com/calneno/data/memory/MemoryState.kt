package com.calneno.data.memory

/**
 * Per-pair memory state: a continuous half-life in days and a difficulty.
 */
data class MemoryState(val halfLifeDays: Double, val difficulty: Double) {
    companion object {
        /**
         * A single shared starting value with a half-life of half a day.
         */
        val NEW = MemoryState(halfLifeDays = 0.5, difficulty = 1.0)
    }
}
