/*
 * One stability histogram bar whose label tells a true zero apart from a share that rounded down
 * to zero.
 */
package com.calneno.ui.stats

/**
 * 穩定度分布長條的一格。[minDays] 為本格下緣，[sharePercent] 為四捨五入的佔比；
 * [shareLabel] 對不足 1% 的非零格標「不足 1%」，零就是 “0%”。
 */
data class StabilityBin(
    val label: String,
    val minDays: Double,
    val count: Int,
    val sharePercent: Int,
) {
    val shareLabel: String
        get() = when {
            count == 0 -> "0%"
            // For example, 1 card out of 300 is 0.33%, which rounds to 0.
            sharePercent == 0 -> "不足 1%"
            else -> "$sharePercent%"
        }
}
