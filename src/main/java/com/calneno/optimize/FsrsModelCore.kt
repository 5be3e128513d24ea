/*
 * Implements the backtest core with FsrsModel formulas and clamps every input first. Stabilities
 * go through sanitizeStability. Non-finite or negative elapsed days become 0, and difficulty is
 * held to 1..10.
 */
package com.calneno.optimize

import com.calneno.data.memory.FsrsModel

/**
 * 回测核：委托 FsrsModel 计算回忆概率、下次间隔与评分后的状态更新。
 */
object FsrsModelCore : BacktestCore {
    override fun recall(w: DoubleArray, st: BacktestState, elapsedDays: Double): Double =
        FsrsModel.recall(w, sanitize(st.stability), elapsedDays.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0)
    override fun interval(w: DoubleArray, st: BacktestState, retention: Double): Double =
        FsrsModel.nextIntervalDays(w, sanitize(st.stability), retention, FsrsGate.BACKTEST_MAX_INTERVAL_DAYS)
    override fun update(w: DoubleArray, st: BacktestState?, rv: LogPacker.Rev): BacktestState {
        val g = rv.rating.toDouble()
        if (st == null) {
            // A first review sets stability and difficulty from its rating alone; elapsed time is
            // ignored.
            return BacktestState(FsrsModel.initStability(w, rv.rating), FsrsModel.initDifficulty(w, g))
        }
        val s = sanitize(st.stability)
        // For example, 12.3 becomes 10, and NaN falls back to 1.0.
        val d0 = if (st.difficulty.isFinite()) st.difficulty.coerceIn(1.0, 10.0) else 1.0
        val elapsed = rv.elapsedDays.takeIf { it.isFinite() }?.toDouble()?.coerceAtLeast(0.0) ?: 0.0
        // Same-day reviews use short-term stability. Otherwise the recall at the elapsed time
        // feeds the lapse or success formula.
        val newS = if (elapsed < 1.0) {
            FsrsModel.shortTermStability(w, s, g)
        } else {
            val r = FsrsModel.recall(w, s, elapsed)
            // A rating of 1 or lower is treated as a lapse.
            if (rv.rating <= 1) FsrsModel.forgetStability(w, s, d0, r) else FsrsModel.recallStability(w, s, d0, r, rv.rating)
        }
        return BacktestState(newS, FsrsModel.nextDifficulty(w, d0, g))
    }
    private fun sanitize(raw: Double) = FsrsModel.sanitizeStability(raw)
}
