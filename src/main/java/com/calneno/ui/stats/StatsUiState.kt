package com.calneno.ui.stats

/**
 * 统计页的全部数据：复习热图、负荷预测（含稳定度分布与冲刺警示）、耐久度分桶和实测遗忘曲线。
 * [curve] 为空表示复习记录还太少，画不出曲线。
 */
data class StatsUiState(
    val loaded: Boolean = false,
    val heatmap: List<HeatCell> = emptyList(),
    val reviewCount: Int = 0,
    val load: LoadViz = LoadViz(emptyList(), emptyList(), 0, SprintSurgeState("")),
    val durability: List<DurabilityBucket> = emptyList(),
    val curve: List<CurvePoint> = emptyList(),
)
