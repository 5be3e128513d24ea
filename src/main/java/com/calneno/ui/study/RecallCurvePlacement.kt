package com.calneno.ui.study

/**
 * 遗忘曲线的摆放：[windowDays] 是 x 轴长度（天），[todayRecall] 是今天的保留率，
 * [markerDaysFromToday] 是下次复习线距今天的天数（逾期为负），[points] 是（距今天数，保留率）。
 */
data class RecallCurvePlacement(
    val windowDays: Int,
    val todayRecall: Double,
    val markerDaysFromToday: Double,
    val points: List<Pair<Double, Double>>,
) {
    /** 复习线不在今天左边（没逾期）时才画那颗点。 */
    val markerIsFuture: Boolean get() = markerDaysFromToday >= 0.0
}
