/*
 * Builds week columns, Monday to Sunday, that end with today's week. Days after today are null,
 * and a weeks value below 1 gives one column.
 */
package com.calneno.ui.habit

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * 热图网格：[weeks] 列周（每列周一到周日），最后一列是 [today] 所在的周；
 * 今天之后的补位格为 null。
 */
fun buildHeatmapCells(today: LocalDate, weeks: Int): List<List<LocalDate?>> {
    val n = weeks.coerceAtLeast(1)
    // For example, with weeks 3 the grid starts on the Monday two weeks before this week's Monday.
    val start = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(n - 1L)
    return (0 until n).map { w ->
        (0 until 7).map { d -> start.plusDays(w * 7L + d).takeIf { !it.isAfter(today) } }
    }
}
