/*
 * Decides whether candidate FSRS weights replace the current ones. backtest replays each item's
 * reviews through a BacktestCore and averages the predicted recall and the scheduled interval for
 * current and candidate weights. decide first checks hard rules in a fixed order: data volume,
 * numeric sanity, then relative log-loss improvement. Calibration and backtest drift only add
 * reasons, which turns an adopt into a manual confirmation.
 */
package com.calneno.optimize

import com.calneno.data.memory.FsrsModel
import java.util.Locale
import kotlin.math.abs

object FsrsGate {
    const val MIN_TERMS = 1000
    const val LOSS_IMPROVE_MIN = 0.01f
    const val BIN_MIN_N = 20
    const val BIN_MAX_DEV = 0.08f
    const val BIN_MEAN_DEV = 0.05f
    /**
     * Compared against recall probabilities on a 0..1 scale, so 0.02 is two percentage points.
     */
    const val RET_DRIFT_PP = 0.02f
    /**
     * The candidate's mean interval must stay between 85% and 125% of the current one.
     */
    const val INTERVAL_RATIO_LO = 0.85f
    const val INTERVAL_RATIO_HI = 1.25f
    const val BACKTEST_RETENTION = 0.90
    const val BACKTEST_MAX_INTERVAL_DAYS = 365.0

    fun backtest(
        items: List<LogPacker.Item>,
        params: DoubleArray,
        retention: Double = BACKTEST_RETENTION,
        core: BacktestCore = FsrsModelCore,
    ): Backtest {
        // cnt counts only scored reviews, not all reviews.
        var sumIv = 0.0; var sumPred = 0.0; var cnt = 0
        for (item in items) {
            // State restarts for each item, so an item's first review only initializes state and
            // is never scored.
            var st: BacktestState? = null
            for (rv in item.reviews) {
                val cur = st
                // Reviews under one day are not scored but still advance state at the update
                // below. The score uses the state from before this review.
                if (cur != null && rv.elapsedDays >= 1f) {   // 剔除短间隔
                    sumPred += core.recall(params, cur, rv.elapsedDays.toDouble())
                    sumIv += core.interval(params, cur, retention)
                    cnt++
                }
                st = core.update(params, st, rv)
            }
        }
        // With no scorable review, n = 0, and decide then treats the backtest as not comparable.
        if (cnt == 0) return Backtest(0f, 0f, 0)
        return Backtest((sumIv / cnt).toFloat(), (sumPred / cnt).toFloat(), cnt)
    }

    private val S0_LABELS = listOf("Again", "Hard", "Good", "Easy")

    /** 首评稳定性单调护栏：S0(Again) ≤ S0(Hard) ≤ S0(Good) ≤ S0(Easy)。
     *  非递增返违例文案；合法、权重不足或含非有限值时返 null。 */
    fun s0OrderViolation(w: DoubleArray): String? {
        if (w.size < FsrsModel.NP) return null
        // The first four weights are the initial stabilities for grades Again through Easy.
        val s0 = (0..3).map { w[it] }
        if (s0.any { !it.isFinite() }) return null   // 含非有限值时不在此处报
        // Only a strict decrease is a violation. For example, w = [0.4, 0.3, …] reports Again
        // 0.400 > Hard 0.300, while equal values pass.
        for (i in 0 until s0.size - 1) {
            if (s0[i] > s0[i + 1]) {
                return "首评稳定性顺序不成立：S0(${S0_LABELS[i]})=${"%.3f".format(Locale.US, s0[i])} > " +
                    "S0(${S0_LABELS[i + 1]})=${"%.3f".format(Locale.US, s0[i + 1])}"
            }
        }
        return null
    }

    fun decide(
        cur: EvalMetrics, cand: EvalMetrics, rep: TrainReport,
        btCur: Backtest, btCand: Backtest, sliceNotes: List<String> = emptyList(),
    ): Decision {
        if (rep.nTerms < MIN_TERMS) return Decision.Reject(listOf("数据不足：${rep.nTerms}/$MIN_TERMS"))
        // 只看样本足够的桶：样本不足的桶出现非有限值不算脏数据
        val dirtyBin = cand.bins.any { it.n >= BIN_MIN_N && !(it.pred.isFinite() && it.obs.isFinite()) }
        if (rep.hasNonFiniteParams() || !cur.logloss.isFinite() || !cand.logloss.isFinite() || dirtyBin) {
            return Decision.Reject(listOf("数值异常"))
        }
        // 相对改善比（改善量 / 基线损失）
        if (cur.logloss <= 0f) return Decision.Reject(listOf("基准损失不可用"))
        // For example, cur 0.40 and cand 0.39 give 0.025 and pass. Cand 0.398 gives 0.005 and is
        // rejected as 0.5%. A worse candidate gives a negative value and is also rejected.
        val improve = (cur.logloss - cand.logloss) / cur.logloss
        if (improve < LOSS_IMPROVE_MIN) return Decision.Reject(listOf("改善不足 ${"%.1f".format(Locale.US, improve * 100)}%"))

        val human = mutableListOf<String>()
        // Absolute gap between predicted and observed recall, only for bins with at least 20
        // samples.
        val devs = cand.bins.filter { it.n >= BIN_MIN_N }.map { abs(it.pred - it.obs) }
        if (devs.isEmpty()) human += "校准桶样本过少"
        else if (devs.max() > BIN_MAX_DEV || devs.average() > BIN_MEAN_DEV)
            human += "校准曲线偏差偏大（最大 ${"%.1f".format(Locale.US, devs.max() * 100)}%）"

        // The positive current mean interval also guards the division at the ratio below.
        val btOk = btCur.n > 0 && btCand.n > 0 && btCur.meanInterval > 0f &&
            listOf(btCur.meanInterval, btCand.meanInterval, btCur.meanPredR, btCand.meanPredR).all { it.isFinite() }
        if (!btOk) {
            human += "回测不可比（可重放的复习项为 0 或数值异常）"
        } else {
            val drift = abs(btCand.meanPredR - btCur.meanPredR)
            if (drift > RET_DRIFT_PP)
                human += "预计保留率变化 ${"%.1f".format(Locale.US, drift * 100)}pp"
            // For example, a current mean of 10 days and a candidate mean of 13 give 1.3, which is
            // flagged as +30%.
            val ratio = btCand.meanInterval / btCur.meanInterval
            if (ratio < INTERVAL_RATIO_LO || ratio > INTERVAL_RATIO_HI)
                human += "平均间隔变化 ${"%+.0f".format(Locale.US, (ratio - 1f) * 100)}%"
        }
        // sliceNotes 只在已需人工确认时并入理由，本身不影响判定
        return if (human.isEmpty()) Decision.Adopt else Decision.Manual(human + sliceNotes)
    }
}
