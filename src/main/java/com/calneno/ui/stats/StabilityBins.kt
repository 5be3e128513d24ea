/*
 * Sorts positive, finite stabilities into twelve bars bounded by mostly doubling edges up to 365
 * days, then rounds each bar's share of the total; labels, lower bounds and counts line up by
 * index.
 */
package com.calneno.ui.stats

import kotlin.math.roundToInt

/**
 * 「卡片穩定度分布」長條圖的邊界/標籤與分桶。**純函式**。跳級間距而非等寬。
 */
object StabilityBins {
    /** 升冪的桶邊界（天）；第 i 格收 edges[i-1] ≤ s < edges[i]，最後一格收所有 ≥ 最後邊界者。 */
    val edges: List<Double> = listOf(0.5, 1.0, 2.0, 4.0, 8.0, 16.0, 32.0, 64.0, 128.0, 256.0, 365.0)

    private val labels: List<String> = buildList {
        add("≤${dayLabel(edges.first())} 天")
        // These are the ten middle labels; for example, i=1 gives "0.5-1 天".
        for (i in 1 until edges.size) add("${dayLabel(edges[i - 1])}-${dayLabel(edges[i])} 天")
        add("1 年以上")
    }

    /**
     * [stabilities] 為穩定度（天）；非有限或 ≤0 的值不計入。
     * (0,0.5) 納入桶 0，≥365 落在最後一桶。
     */
    fun bin(stabilities: List<Double>): List<StabilityBin> {
        val finite = stabilities.filter { it.isFinite() && it > 0.0 }
        val total = finite.size
        val counts = IntArray(labels.size)
        // indexOf returns at most edges.size, which is the last label's index, so counts always
        // has room.
        for (s in finite) counts[indexOf(s)]++
        return labels.mapIndexed { i, label ->
            StabilityBin(
                label = label,
                // 桶 0 下緣為 0（囊括 (0,0.5)）；其他桶下緣即前一個上緣。
                minDays = if (i == 0) 0.0 else edges[i - 1],
                count = counts[i],
                sharePercent = if (total == 0) 0 else (counts[i] * 100.0 / total).roundToInt(),
            )
        }
    }

    private fun indexOf(s: Double): Int {
        // For example, s=3 first falls below edge 4.0 at index 3; s=400 falls below none and goes
        // to the overflow bar.
        val i = edges.indexOfFirst { s < it }
        return if (i < 0) edges.size else i
    }

    /**
     * Whole numbers print without decimals, so 1.0 shows as 1 while 0.5 stays 0.5.
     */
    private fun dayLabel(d: Double): String = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
}
