package com.calneno.optimize

/** 回测中的记忆状态：稳定性与难度。 */
data class BacktestState(val stability: Double, val difficulty: Double)
