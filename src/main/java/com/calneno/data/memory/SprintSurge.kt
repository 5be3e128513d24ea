/*
 * Turns the daily band means into a peak-to-median ratio, which shouldWarn checks against
 * SURGE_RATIO and warningLine prints to one decimal.
 */
package com.calneno.data.memory

/**
 * "冲刺过猛"预警（纯计算）。
 *
 * 取各日 [DayBand] 的均值，算峰值与中位的倍数；倍数超过门槛时给出提示文案。
 */
object SprintSurge {

    /** 预警门槛：峰值/中位倍数严格超过它才预警。 */
    const val SURGE_RATIO = 2.0

    /**
     * 峰值中位比。不足 2 天返回 null（没峰可比）。中位 ≤0 返回 null 防除零。
     */
    fun peakMedianRatio(bands: List<DayBand>): Double? {
        if (bands.size < 2) return null
        // Sorting is needed because medianOf indexes by position; for example, means 3,1,6,2
        // become 1,2,3,6, giving a median of 2.5 and a ratio of 6/2.5 = 2.4, which triggers a
        // warning.
        val caps = bands.map { it.mean }.sorted()
        val median = medianOf(caps)
        if (median <= 0.0) return null
        return caps.max() / median
    }

    /** ratio 非空且严格超过门槛才响。 */
    fun shouldWarn(ratio: Double?): Boolean = ratio != null && ratio > SURGE_RATIO

    /** 预警文案，倍数保留一位小数。 */
    fun warningLine(ratio: Double): String {
        val r = "%.1f".format(ratio)
        return "考前这段时间，这科卡片的目标保留率被提到冲刺值，复习量会涨：峰值约是中位的 $r 倍，曲线里能看到涌量。"
    }

    private fun medianOf(sorted: List<Double>): Double {
        val n = sorted.size
        // Even counts average the two middle values.
        return if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0
    }
}
