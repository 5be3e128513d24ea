package com.calneno.optimize

/** 回测结果：平均间隔、平均预测保留率与样本数。 */
data class Backtest(val meanInterval: Float, val meanPredR: Float, val n: Int = 0)
