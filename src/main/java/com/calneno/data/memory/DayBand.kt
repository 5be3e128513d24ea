package com.calneno.data.memory

/** One forecast day: expected due count ([mean]) and its standard deviation ([sd]). */
data class DayBand(val dayIndex: Int, val mean: Double, val sd: Double)
