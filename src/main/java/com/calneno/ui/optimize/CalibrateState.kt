/*
 * Models the calibration screen as one of four closed states: idle, running, a finished result
 * carrying both metric sets and the gate decision, or a failure with its reason. Result computes
 * its reason list and logloss gain each time they are read, so a copy with adopted set stays
 * consistent.
 */
package com.calneno.ui.optimize

import com.calneno.optimize.Decision
import com.calneno.optimize.EvalMetrics
import com.calneno.optimize.TrainReport

sealed class CalibrateState {
    object Idle : CalibrateState()

    object Running : CalibrateState()

    /**
     * 校准成功产出。
     */
    data class Result(
        val report: TrainReport,
        val current: EvalMetrics,
        val candidate: EvalMetrics,
        val decision: Decision,
        val nTrainTerms: Int,
        val nValTerms: Int,
        val dryRun: Boolean,
        val adopted: Boolean = false,
        val intervalBefore: Float = 0f,
        val intervalAfter: Float = 0f,
    ) : CalibrateState() {
        /**
         * Recomputed from decision on every read; Adopt yields an empty list.
         */
        val reasons: List<String>
            get() = reasonsOf(decision)

        /** 相对当前参数的 logloss 改进百分比；current 非正或任一方非有限时返回 NaN */
        val improvePercent: Float
            get() =
                if (current.logloss > 0f &&
                    current.logloss.isFinite() &&
                    candidate.logloss.isFinite()
                ) {
                    (current.logloss - candidate.logloss) / current.logloss * 100f
                } else {
                    // A zero or negative current loss lands here instead of dividing; otherwise,
                    // for example, 0.5 → 0.4 gives (0.5 − 0.4) / 0.5 × 100 = 20.
                    Float.NaN
                }
    }

    data class Failed(val reason: String) : CalibrateState()

    companion object {
        /**
         * Shared by Result.reasons, so every reader derives reasons the same way.
         */
        fun reasonsOf(decision: Decision): List<String> =
            when (decision) {
                Decision.Adopt -> emptyList()
                is Decision.Reject -> decision.reasons
                is Decision.Manual -> decision.reasons
            }
    }
}
