/*
 * Declares recall, update and interval over weights and BacktestState, so backtests can swap
 * algorithms.
 */
package com.calneno.optimize

/**
 * 回测核心的最小接口，与具体算法解耦。
 */
interface BacktestCore {
    fun recall(w: DoubleArray, st: BacktestState, elapsedDays: Double): Double
    /**
     * The incoming state may be null.
     */
    fun update(w: DoubleArray, st: BacktestState?, rv: LogPacker.Rev): BacktestState
    fun interval(w: DoubleArray, st: BacktestState, retention: Double): Double
}
