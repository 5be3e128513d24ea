package com.calneno.data.memory

/**
 * Outcome of one excerpt review: new stability, incremented review count, next review time and
 * the previously scheduled interval in days.
 */

data class ExcerptReviewResult(
    val stability: Double?,
    val reviewCount: Int,
    val nextReviewAt: Long,
    val prevScheduledDays: Double,
)
