/*
 * Holds one card's stability and elapsed time, both in days, plus an optional subject.
 */
package com.calneno.data.memory

data class ForecastCard(val stabilityDays: Double, val elapsedDays: Double, val subject: String = "")
