/*
 * Bundles the due-forecast settings; only retention and maxIntervalDays have no default, so every
 * caller must pass both.
 */
package com.calneno.data.memory

/**
 * 到期预测配置。
 *
 * @property inflowW 入流 profile，默认 [defaultInflow]。
 */
data class ForecastCfg(
    val horizonDays: Int = HORIZON_DAYS,
    val retention: Double,
    val maxIntervalDays: Double,
    val newPerDay: Int = 20,
    val learningPerNew: Double = DEFAULT_LEARNING_PER_NEW,
    val inflowW: DoubleArray = defaultInflow(),
) {
    companion object {
        /**
         * Default for horizonDays: a forecast window of 14 days.
         */
        const val HORIZON_DAYS = 14
        const val DEFAULT_LEARNING_PER_NEW = 2.5
        const val MAX_INTERVAL_DAYS_UNSCOPED = 3650.0
    }
}
