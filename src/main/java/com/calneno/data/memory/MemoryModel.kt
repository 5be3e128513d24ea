/*
 * Derives the AUTO mode's target recall and interval ceiling from a count of days. It uses
 * MemoryParams defaults unless other parameters are given.
 */
package com.calneno.data.memory

/**
 * AUTO 档的目标回忆率与间隔上限，按距考试（或默认保留期）的天数推出。
 */
object MemoryModel {
    /**
     * [MemoryParams.rampDays] 天以外为默认目标，之后线性抬到考试目标；例如默认参数下剩 30 天给 0.925。
     */
    fun targetRecallFor(daysLeft: Int, params: MemoryParams = MemoryParams()): Double {
        // ramp is at least 1, which avoids dividing by zero. daysLeft is clamped to 0..ramp, so
        // past exams and distant exams both stay at the end values. For example, 30 days left out
        // of 60 gives progress 0.5.
        val ramp = params.rampDays.coerceAtLeast(1)
        val progress = 1.0 - daysLeft.coerceIn(0, ramp).toDouble() / ramp
        return params.defaultTargetRecall + (params.examTargetRecall - params.defaultTargetRecall) * progress
    }

    /** `days × intervalShare`，不低于 [MemoryParams.minIntervalCeilingDays]；默认参数下 180 天给 90 天。 */
    fun maxIntervalDaysFor(days: Int, params: MemoryParams = MemoryParams()): Double =
        (days * params.intervalShare).coerceAtLeast(params.minIntervalCeilingDays)
}
