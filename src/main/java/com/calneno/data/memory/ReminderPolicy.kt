package com.calneno.data.memory

import kotlin.math.roundToInt

/**
 * Picks at most one nudge from the cards' decay and the upcoming load.
 */
object ReminderPolicy {

    /**
     * Days until this memory is due at [retention]. Negative when due already.
     */
    fun dueInDays(
        w: DoubleArray,
        stabilityDays: Double,
        retention: Double,
        elapsedDays: Double,
        maxIntervalDays: Double,
    ): Double = DueForecast.intervalDays(w, stabilityDays, retention, maxIntervalDays) - elapsedDays

    /**
     * Days until recall falls [DELTA] below [retention]. Recall keeps falling past the interval
     * ceiling, so no ceiling applies here.
     */
    fun dropInDays(
        w: DoubleArray,
        stabilityDays: Double,
        retention: Double,
        elapsedDays: Double,
    ): Double = DueForecast.intervalDays(w, stabilityDays, retention - DELTA, Double.MAX_VALUE) - elapsedDays

    /**
     * Decide what the nudge should say. Returns null if there's nothing worth
     * surfacing or today's review is already done.
     *
     * Priority (first match wins):
     *   1. RETENTION_DROP — items have slipped below the target => catch up soon.
     *   2. LOAD_SPIKE — tomorrow's pile is unusually large => clear today to avoid a jam.
     *   3. DUE_NOW — some items are already due at the current target.
     */
    fun decide(
        cards: List<ForecastCard>,
        bands: List<DayBand>,
        retention: Double,
        todayReviewed: Boolean,
        maxIntervalDays: Double,
        w: DoubleArray = FsrsModel.DEFAULT_PARAMS,
    ): ReminderDecision? {
        if (todayReviewed) return null
        // Infinite, NaN or non-positive stabilities are left out of both counts. They still count
        // towards the load bands.
        val tracked = cards.filter { !it.stabilityDays.isInfinite() && !it.stabilityDays.isNaN() && it.stabilityDays > 0 }
        // Continue even with no tracked cards, because a load spike can still fire from the bands
        // alone.
        if (tracked.isEmpty() && bands.none { it.mean > 0 }) return null

        // 1. Items that have slipped DELTA below target => at risk.
        val atRisk = tracked.count { dropInDays(w, it.stabilityDays, retention, it.elapsedDays) <= 0 }
        // This check comes first, so cards past the at-risk line are never reported as merely due.
        if (atRisk > 0) {
            return ReminderDecision(
                AlertKind.RETENTION_DROP,
                headline = "有 $atRisk 条记忆已经过了线",
                body = "现在回想起来会吃力，补一次能把它拉回去。",
            )
        }

        // 2. tomorrow's load spikes vs the median of the other days.
        val spike = spike(bands)
        if (spike != null) {
            val (tomorrow, baseline) = spike
            return ReminderDecision(
                AlertKind.LOAD_SPIKE,
                headline = "明天会堆到 ${tomorrow.roundToInt()} 项",
                body = "今天先清一点，明天不至于被压住（平时约 ${baseline.roundToInt()} 项）。",
            )
        }

        // 3. items that are already due
        val dueNow = tracked.count { dueInDays(w, it.stabilityDays, retention, it.elapsedDays, maxIntervalDays) <= 0 }
        return if (dueNow > 0) {
            ReminderDecision(
                AlertKind.DUE_NOW,
                headline = "$dueNow 项按现在的状态该复习了",
                body = "按现在的状态，这些还来得及。",
            )
        } else {
            null
        }
    }

    /** Tomorrow's load vs. the median load of the other bands. Non-null only on a clear spike. */
    private fun spike(bands: List<DayBand>): Pair<Double, Double>? {
        if (bands.size < 3) return null
        // Index 1 is taken as tomorrow. Every other band, including index 0, forms the baseline.
        val tomorrow = bands[1].mean
        val others = bands.filterIndexed { i, _ -> i != 1 }.map { it.mean }.sorted()
        if (others.isEmpty() || tomorrow <= 0) return null
        // Median example: others [2, 4, 6, 10] gives (4 + 6) / 2 = 5, so tomorrow must exceed 7.5
        // to count as a spike.
        val baseline = if (others.size % 2 == 1) others[others.size / 2]
        else (others[others.size / 2 - 1] + others[others.size / 2]) / 2
        // A zero baseline never yields a spike, however large tomorrow is.
        return if (baseline > 0 && tomorrow > SPIKE_RATIO * baseline) tomorrow to baseline else null
    }

    /** Threshold below target to qualify as "at risk". */
    const val DELTA = 0.05

    /** Tomorrow vs. typical day => the load is unusually heavy. */
    const val SPIKE_RATIO = 1.5
}
