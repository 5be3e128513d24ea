package com.calneno.ui.stats

/** One bar of the durability histogram: how many memories' half-lives reach at
 *  least [minHalfLifeDays], and the bar's rounded percentage share. A non-zero
 *  count whose share rounds to `0%` is labelled as under 1%. */
data class DurabilityBucket(
    val minHalfLifeDays: Int,
    val count: Int,
    val sharePercent: Int,
) {
    /**
     * Count is checked before share, so an empty bar reads 0% rather than under 1%.
     */
    val shareLabel: String
        get() = when {
            count == 0 -> "0%"         // empty bar
            sharePercent == 0 -> "不足 1%" // has memories, but rounds under 1%
            else -> "$sharePercent%"
        }
}
