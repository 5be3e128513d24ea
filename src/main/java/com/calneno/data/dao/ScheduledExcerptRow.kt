package com.calneno.data.dao

import androidx.room.ColumnInfo

/** Projection of an excerpt's stability and creation time. */
data class ScheduledExcerptRow(
    @ColumnInfo(name = "stability")
    val stability: Double?,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
)
