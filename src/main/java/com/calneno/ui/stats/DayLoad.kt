package com.calneno.ui.stats

import java.time.LocalDate

/** The number of reviews done on a single day. */
data class DayLoad(
    val date: LocalDate,
    val count: Int,
)
