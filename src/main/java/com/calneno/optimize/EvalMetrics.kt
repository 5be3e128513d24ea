package com.calneno.optimize

/** 评估指标：对数损失 + 可靠度分箱。 */
data class EvalMetrics(
    val logloss: Float,
    val bins: List<Bin>,
    val nTerms: Int = 0,
)
