package com.calneno.ui.stats

import com.calneno.data.memory.DayBand

/**
 * Data for the load-viz panel: the forecast day bands, the stability bins, the
 * number of usable cards and the sprint-surge state.
 */
data class LoadViz(
    val bands: List<DayBand>,
    val bins: List<StabilityBin>,
    val usableCards: Int,
    val surge: SprintSurgeState,
)
