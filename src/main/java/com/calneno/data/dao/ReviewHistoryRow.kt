package com.calneno.data.dao

import androidx.room.ColumnInfo

/**
 * One review row with its item, review time, gap since the previous review,
 * answer confidence, grade and the item's priority.
 */
data class ReviewHistoryRow(
    @ColumnInfo(name = "item_id")
    val itemId: Long,
    @ColumnInfo(name = "reviewed_at")
    val reviewedAt: Long,
    @ColumnInfo(name = "gap_days")
    val gapDays: Double?,
    /** Recorded answer confidence, or null when not captured. */
    @ColumnInfo(name = "confidence")
    val confidence: Int?,
    @ColumnInfo(name = "grade")
    val grade: Int,
    @ColumnInfo(name = "priority")
    val priority: Int,
)
