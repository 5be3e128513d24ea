package com.calneno.ui.study

/**
 * 交错排序的调参：相似度阈值、间隔范围、候选数与修复轮数。
 */
data class InterleavePolicy(
    val tauHi: Float, val tauLo: Float, val drillLo: Float, val drillHi: Float,
    val gapLo: Int, val gapHi: Int, val topK: Int, val lookahead: Int, val maxRepairRounds: Int,
)
