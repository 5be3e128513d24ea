package com.calneno.data.dao

import androidx.room.ColumnInfo

/** One review row: the gap since the previous review and whether it was answered correctly. */
data class ReviewGapRow(
    @ColumnInfo(name = "gap_days")
    val gapDays: Double?,
    @ColumnInfo(name = "correct")
    val correct: Boolean,
)
