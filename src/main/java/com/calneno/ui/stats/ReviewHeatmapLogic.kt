package com.calneno.ui.stats

import com.calneno.ui.habit.buildHeatmapCells
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.ceil

/**
 * 把「每日複習量」分成 0–4 級的熱圖邏輯。
 *
 * 級距用**非零日的 90 百分位（前 10%）**當滿級基準；非零日依與它的比例分到 1..4，
 * 0 單獨為 0。
 */
object ReviewHeatmapLogic {
    const val MAX_LEVEL = 4

    /** 月曆外補位格的級別。 */
    const val LEVEL_FUTURE = -1

    /** 零 / 無資料色。 */
    const val LEVEL_NONE = 0

    /** 熱圖預設顯示週數（~12 個月）。 */
    const val DEFAULT_WEEKS = 52

    /** 非零日的級距基準：取它之上只剩約 10% 的量為滿級。 */
    private const val QUANTILE = 0.9

    /** 把 review [timestamps]（epoch millis）在 [zone] 下逐日聚合成次數。 */
    fun dayCounts(timestamps: List<Long>, zone: ZoneId): Map<LocalDate, Int> =
        timestamps
            .groupingBy { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
            .eachCount()

    /**
     * 非零值的 90 百分位（前 10%）。全零回 1（避免後續除零，反正全渲染 LEVEL_NONE）。
     * 取排序後第 ceil(n × 0.9) 個非零值：n=10 → 第 9 個；n=4 → 第 4 個。
     * 為 lower quantile（挑實際值、非內插）。
     */
    fun nonZeroP90(counts: Collection<Int>): Double {
        val nonZero = counts.filter { it > 0 }.sorted()
        if (nonZero.isEmpty()) return 1.0
        // Rank is 1-based and kept within the list; n = 1 gives rank 1.
        val rank = ceil(nonZero.size * QUANTILE).toInt().coerceIn(1, nonZero.size)
        return nonZero[rank - 1].toDouble().coerceAtLeast(1.0)
    }

    /** 把單日 [count] 映射到 0–4（0 = 無）。 [p90] 為非零日的 [nonZeroP90]。 */
    fun level(count: Int, p90: Double): Int {
        // With p90 = 8: count 1 → 1, 4 → 2, 6 → 3, 8 or more → 4.
        if (count <= 0) return LEVEL_NONE
        // Guards a p90 not produced by nonZeroP90; any positive count then gets level 1.
        if (p90.isInfinite() || p90.isNaN() || p90 < 1.0) return 1
        // count ≤ p90 線性填 1..4（p90+ 自然撞上限格 4 = 「衝刺」）。
        return ((count / p90 * (MAX_LEVEL - 1)).toInt() + 1).coerceAtMost(MAX_LEVEL)
    }

    /**
     * 完整熱圖 cell 列表：由 [buildHeatmapCells] 的週柱狀攤平而成，月曆外格 level=-1。
     * P90 以全格（留空格計為 0）算，每格 level 只算一次。
     */
    fun cells(
        timestamps: List<Long>,
        today: LocalDate,
        weeks: Int = DEFAULT_WEEKS,
        zone: ZoneId,
    ): List<HeatCell> {
        val counts = dayCounts(timestamps, zone)
        val grid = buildHeatmapCells(today, weeks).flatten()
        // Padding cells count as 0 so this list stays index-aligned with grid; reviews outside the
        // grid never enter p90.
        val gridCounts = grid.map { date -> if (date != null) counts[date] ?: 0 else 0 }
        val p90 = nonZeroP90(gridCounts)
        return grid.mapIndexed { i, date ->
            if (date == null) {
                HeatCell(null, LEVEL_FUTURE)
            } else {
                HeatCell(date, level(gridCounts[i], p90))
            }
        }
    }
}
