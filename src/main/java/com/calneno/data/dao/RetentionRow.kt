package com.calneno.data.dao

import androidx.room.ColumnInfo

/**
 * One review row: the gap since the previous review, its grade, the modelled
 * probability of recall at review time and whether it was answered correctly.
 */
data class RetentionRow(
    @ColumnInfo(name = "gap_days")
    val gapDays: Double?,
    @ColumnInfo(name = "grade")
    val grade: Int,
    @ColumnInfo(name = "p_at_review")
    val pAtReview: Double?,
    @ColumnInfo(name = "correct")
    val correct: Boolean,
)
