/*
 * Estimates tomorrow's review load. window gives tomorrow's calendar-day millisecond range in a
 * zone, and of must receive that range. of keeps the rows whose next review falls in it and
 * averages a kernel recall estimate per row. tomorrowLine turns the resulting TomorrowLoad into
 * text.
 */
package com.calneno.ui.study

import com.calneno.data.dao.ScheduledMemoryRow
import com.calneno.data.memory.CardState
import com.calneno.data.memory.KernelState
import com.calneno.data.memory.SchedulingKernel
import com.calneno.data.memory.recallForDisplay
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * 「明天预计复习 N 词 · 到时候大约还记得 M%」的数据来源。
 * 窗口是日历绑定的 `[明天 0 点, 后天 0 点)`；每条排期行的回忆概率按「锚点 → 下次复习」的间隔由内核估算，再取均值。
 */
object TomorrowForecast {

    private val ONE_DAY_MS = TimeUnit.DAYS.toMillis(1)

    /** 明天 0 点 → 后天 0 点（不含）。 */
    fun window(zone: ZoneId, today: LocalDate): LongRange {
        // Day starts are resolved through the zone, so a daylight-saving day yields a range longer
        // or shorter than ONE_DAY_MS.
        val tomorrowStart = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val dayAfterStart = today.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
        return tomorrowStart until dayAfterStart
    }

    fun of(rows: List<ScheduledMemoryRow>, range: LongRange, kernel: SchedulingKernel): TomorrowLoad {
        val tomorrow = rows.filter { it.nextReviewAt in range }
        // Elapsed days run from anchorAt to nextReviewAt, clamped at zero; for example, a 36-hour
        // gap gives 1.5.
        val probabilities = tomorrow.map { row ->
            val elapsedDays = (row.nextReviewAt - row.anchorAt).coerceAtLeast(0) / ONE_DAY_MS.toDouble()
            kernel.recallForDisplay(
                KernelState(
                    stability = row.fsrsStability,
                    difficulty = 1.0,
                    cardState = CardState.REVIEW,
                    hDays = row.halfLifeDays,
                ),
                elapsedDays,
            )
        }
        // An empty window yields 0.0 instead of dividing by zero, so the percent is 0.
        val average = if (probabilities.isEmpty()) 0.0 else probabilities.sum() / probabilities.size
        val percent = (100 * average).roundToInt()
        return TomorrowLoad(
            wordCount = tomorrow.size,
            sampledCount = probabilities.size,
            predictedRecallPercent = percent,
        )
    }
}

/**
 * 明天排期的一行文案，收口「词数为 0 / 部分采样 / 全量」三种情况。
 */
fun tomorrowLine(tomorrow: TomorrowLoad): String = when {
    tomorrow.wordCount <= 0 -> "明天没有排期"
    // of always sets sampledCount equal to wordCount, so this branch only fires for TomorrowLoad
    // values built elsewhere.
    tomorrow.sampledCount != tomorrow.wordCount -> "明天预计复习 ${tomorrow.wordCount} 词"
    else -> "明天预计复习 ${tomorrow.wordCount} 词 · 到时候大约还记得 ${tomorrow.predictedRecallPercent}%"
}
