package com.calneno.ui.stats

import java.time.LocalDate

/** One heatmap square: its calendar [date] (may be absent) and activity [level]. */
data class HeatCell(
    val date: LocalDate?,
    val level: Int,
)
