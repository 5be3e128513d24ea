package com.calneno.data.dao

/**
 * Always has an interval start: anchorAt falls back to createdAt until the first review sets
 * lastReviewAt.
 */
data class ScheduledMemoryRow(
    val nextReviewAt: Long,
    val halfLifeDays: Double,
    /** null if this word has never been reviewed — due-ness anchored to createdAt in that case. */
    val lastReviewAt: Long?,
    val createdAt: Long,
    /** FSRS stability; null when not set. */
    val fsrsStability: Double? = null
) {
    /** Start of the current interval — lastReviewAt if reviewed, else createdAt. */
    val anchorAt: Long get() = lastReviewAt ?: createdAt
}
