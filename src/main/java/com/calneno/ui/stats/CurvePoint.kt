package com.calneno.ui.stats

/** One bin of the forgetting curve: the x-axis label and the observed recall
 *  rate, or `null` when nothing fell in the bin. */
data class CurvePoint(
    val label: String,
    /** The bin's x-axis position, in days. */
    val midGapDays: Double,
    val observedRecall: Double?,
    val sampleCount: Int,
)
