/*
 * Builds simulated review histories by stepping FsrsModel forward for each card from one seeded
 * random source, and can write them through a ReviewLogDao. Each card gets a first review, then
 * follow-up reviews at the model's interval scaled by a random delay. A card's history stops early
 * once it would pass the horizon. Each rating is drawn from the model's recall probability at the
 * actual gap, and that rating then updates stability and difficulty.
 */
package com.calneno.optimize

import com.calneno.data.dao.ReviewLogDao
import com.calneno.data.entity.ReviewLog
import com.calneno.data.memory.FsrsModel
import kotlin.random.Random

/**
 * Synthetic review-log generator for debugging.
 */
object SynthLog {

    const val DAY_MS: Long = 86_400_000L
    private const val BASE_EPOCH_MS: Long = 1_700_000_000_000L
    private const val FIRST_DAY_WINDOW = 30.0
    private const val HORIZON_DAYS = 730.0
    private const val DELAY_LO = 0.7
    private const val DELAY_SPAN = 0.9
    private const val MAX_INTERVAL_CAP = 3650.0
    private const val SCHEDULE_MIN_DAYS = 0.5
    private const val SCHEDULE_MAX_DAYS = 365.0

    fun generate(
        seed: Long,
        nCards: Int,
        reviewsPerCard: Int,
        w: DoubleArray = FsrsModel.DEFAULT_PARAMS,
        retention: Double = 0.9
    ): List<ReviewLog> {
        // All randomness comes from this one generator in a fixed draw order, so the same seed and
        // arguments give the same list.
        val rng = Random(seed)
        // The first review row is always added, so a reviewsPerCard of 0 or 1 still yields one row
        // per card.
        val out = ArrayList<ReviewLog>(nCards * reviewsPerCard.coerceAtLeast(1))
        for (c in 0 until nCards) {
            val cardId = c + 1L
            val sessionId = "synth-$c"

            // The first review falls on a random day in [0, 30).
            var day = rng.nextDouble() * FIRST_DAY_WINDOW
            var g = sampleFirstRating(rng)
            var s = FsrsModel.initStability(w, g)
            var d = FsrsModel.initDifficulty(w, g.toDouble())
            out.add(row(cardId, sessionId, day, g, 0.0, 0.0, 0, rng))

            for (i in 1 until reviewsPerCard) {
                val tSchedRaw = FsrsModel.nextIntervalDays(w, s, retention, MAX_INTERVAL_CAP)
                // The raw interval is clamped, so 0.2 becomes 0.5 and 400 becomes 365.
                val tSched = tSchedRaw.coerceIn(SCHEDULE_MIN_DAYS, SCHEDULE_MAX_DAYS)
                // The delay factor lies in [0.7, 1.6), so a scheduled gap of 10 days becomes an
                // actual gap of 7 to under 16 days.
                val delay = DELAY_LO + rng.nextDouble() * DELAY_SPAN
                val tAct = tSched * delay
                // Once the next review would pass day 730, the card stops and its remaining
                // reviews are dropped.
                if (day + tAct > HORIZON_DAYS) break
                day += tAct

                val r = FsrsModel.recall(w, s, tAct)
                g = sampleRating(rng, r)
                // A rating of 1 takes the forgetting path for stability; any other rating takes
                // the recall path.
                if (g == 1) {
                    s = FsrsModel.forgetStability(w, s, d, r)
                    d = FsrsModel.nextDifficulty(w, d, g.toDouble())
                } else {
                    s = FsrsModel.recallStability(w, s, d, r, g)
                    d = FsrsModel.nextDifficulty(w, d, g.toDouble())
                }
                // Follow-up rows carry state 2, while the first row carries state 0 with zero
                // elapsed and scheduled days.
                out.add(row(cardId, sessionId, day, g, tAct, tSched, 2, rng))
            }
        }
        return out
    }

    suspend fun seedForDebug(
        dao: ReviewLogDao,
        nCards: Int = 1500,
        reviewsPerCard: Int = 12,
        seed: Long = 42L,
        w: DoubleArray = FsrsModel.DEFAULT_PARAMS,
        retention: Double = 0.9
    ) {
        val rows = generate(seed, nCards, reviewsPerCard, w, retention)
        // Rows are inserted one call at a time, in the order they were generated.
        for (r in rows) dao.insert(r)
    }

    /**
     * The first rating has a 10% chance of 1, 20% of 2, 50% of 3 and 20% of 4.
     */
    private fun sampleFirstRating(rng: Random): Int {
        val u = rng.nextDouble()
        return when {
            u < 0.10 -> 1
            u < 0.30 -> 2
            u < 0.80 -> 3
            else -> 4
        }
    }

    /**
     * A rating of 1 has chance 1-p; success splits 50/40/10 into 4/3/2. For example, with p=0.8:
     * u<0.4 gives 4, u<0.72 gives 3, u<0.8 gives 2, else 1.
     */
    private fun sampleRating(rng: Random, p: Double): Int {
        val u = rng.nextDouble()
        return if (u < p) {
            when {
                u < 0.5 * p -> 4
                u < 0.9 * p -> 3
                else -> 2
            }
        } else {
            1
        }
    }

    /**
     * The timestamp is the fixed base epoch plus the fractional day in milliseconds, so timestamps
     * are reproducible for a given seed.
     */
    private fun row(
        cardId: Long,
        sessionId: String,
        day: Double,
        rating: Int,
        elapsed: Double,
        scheduled: Double,
        state: Int,
        rng: Random
    ): ReviewLog = ReviewLog(
        0L,
        ReviewLog.KIND_WORD,
        cardId,
        BASE_EPOCH_MS + (day * DAY_MS).toLong(),
        rating,
        elapsed,
        scheduled,
        state,
        2000L + (rng.nextDouble() * 6000.0).toLong(),
        "synth",
        null,
        rng.nextInt(3) + 1,
        sessionId,
        0,
        ReviewLog.CURRENT_SCHEMA_VER
    )
}
