package com.calneno.ui.stats

/** One retention sample for the forgetting curve: the gap in days since the
 *  previous review and whether this review recalled it. */
data class GapSample(
    val gapDays: Double,
    val recalled: Boolean,
)
