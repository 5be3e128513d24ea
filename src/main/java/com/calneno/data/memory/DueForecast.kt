package com.calneno.data.memory

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Per-day due forecast over the configured horizon.
 *
 * Each card with a usable stability is due on the day its remaining interval rounds to; a lapse
 * there (probability 1 − retention) spreads extra load over the following days by the inflow
 * weights, adding Bernoulli variance `p(1−p)·w²`. New-card intake adds its learning load on every
 * day of the horizon.
 */
object DueForecast {
    fun intervalDays(w: DoubleArray, stabilityDays: Double, retention: Double, maxIntervalDays: Double): Double =
        FsrsModel.nextIntervalDays(w, stabilityDays, retention, maxIntervalDays)

    fun forecast(
        cards: List<ForecastCard>,
        cfg: ForecastCfg,
        w: DoubleArray = FsrsModel.DEFAULT_PARAMS,
    ): List<DayBand> {
        // A zero or negative horizon still yields one day, so the arrays are never empty.
        val n = cfg.horizonDays.coerceAtLeast(1)
        val mean = DoubleArray(n)
        val varSum = DoubleArray(n)
        // Clamped so retention outside 0..1 cannot produce a negative variance term.
        val p = (1.0 - cfg.retention).coerceIn(0.0, 1.0)
        for (card in cards) {
            // Cards with NaN, infinite or non-positive stability add nothing to the forecast.
            if (!card.stabilityDays.isFinite() || card.stabilityDays <= 0.0) continue
            val remain = max(
                0.0,
                intervalDays(w, card.stabilityDays, cfg.retention, cfg.maxIntervalDays) - card.elapsedDays,
            )
            // Overdue cards land on day 0. Rounding is half-up, so 2.5 days falls on day 3.
            val d0 = remain.roundToInt()
            if (d0 >= n) continue
            mean[d0] += 1.0
            // A lapse on the due day feeds relearning load into the days after it.
            for (k in cfg.inflowW.indices) {
                val d = d0 + 1 + k
                if (d >= n) break
                val weight = cfg.inflowW[k]
                mean[d] += p * weight
                varSum[d] += (1.0 - p) * p * weight * weight
            }
        }
        val intake = cfg.newPerDay * cfg.learningPerNew
        for (intro in 0 until n) {
            for (k in cfg.inflowW.indices) {
                // Intake load starts on its own day (k = 0), but lapse load starts the day after.
                // With weights 0.5/0.3/0.2 and intake 10, days 0, 1, 2 get 5, 8, 10.
                val d = intro + k
                if (d >= n) break
                mean[d] += cfg.inflowW[k] * intake
            }
        }
        return (0 until n).map { DayBand(it, mean[it], sqrt(max(0.0, varSum[it]))) }
    }
}

/** Default inflow weights spreading load over the days after an event. */
internal fun defaultInflow(): DoubleArray = doubleArrayOf(0.5, 0.3, 0.2)
