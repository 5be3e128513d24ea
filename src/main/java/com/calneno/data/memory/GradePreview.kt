package com.calneno.data.memory

/**
 * 三档评分下一次复习间隔（天）+ 预测 recall(t)。
 */
data class GradePreview(
    val recallDays: Double,
    val vagueDays: Double,
    val forgetDays: Double,
    val predictedRecall: Double,
)
