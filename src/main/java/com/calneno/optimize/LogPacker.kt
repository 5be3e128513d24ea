package com.calneno.optimize

import com.calneno.data.entity.ReviewLog

/**
 * Dataset cleaner + item builder + packer. [pack] is the entry point: log rows in, a
 * [Packed] set of arrays out.
 *
 * Pipeline: [clean] (keep clean review rows) → [items] (group by card, time-sorted) →
 * 80/20 split by card, in order → flatten to the native layout.
 */
object LogPacker {

    /** Reviews of the same card within this window of the last kept one are dropped (ms). */
    const val DUP_WINDOW_MS: Long = 1000L

    /** Reviews with a duration above this are dropped (ms). */
    const val MAX_DURATION_MS: Long = 60_000L

    /** Fraction of items held out for validation; the split is by card, in order. */
    const val VAL_FRACTION: Double = 0.2

    /** Rating bounds; out-of-range ratings are clamped. */
    private const val RATING_MIN = 1
    private const val RATING_MAX = 4

    /** Minimum `log_schema_ver` whose rows are kept for training. */
    const val TRUSTED_SCHEDULED_DAYS_MIN_VER: Int = 2

    /** One cleaned review. */
    data class Rev(val rating: Int, val elapsedDays: Float, val scheduledDays: Float, val state: Int)

    /** One card's time-sorted review sequence (>= 2 reviews). */
    data class Item(val cardKind: String, val cardId: Long, val firstTs: Long, val reviews: List<Rev>)

    /** Drop untrusted, make-up, overlong and card-duplicate rows; clamp ratings. */
    fun clean(rows: List<ReviewLog>): List<ReviewLog> {
        val out = ArrayList<ReviewLog>(rows.size)
        val lastKeptTsByCard = HashMap<Pair<String, Long>, Long>()
        /**
         * Sorting by card, then ts, groups each card's rows in time order, so the duplicate check
         * always compares against that card's previous kept review.
         */
        for (row in rows.sortedWith(compareBy({ it.cardKind }, { it.cardId }, { it.ts }))) {
            if (row.logSchemaVer < TRUSTED_SCHEDULED_DAYS_MIN_VER) continue // untrusted replay columns
            if (row.isMakeup != 0) continue
            if (row.durationMs > MAX_DURATION_MS) continue
            val key = row.cardKind to row.cardId
            val prev = lastKeptTsByCard[key]
            // Measured from the last kept row, not the last seen one: with rows at 0, 600 and
            // 1200, the rows at 0 and 1200 are kept and 600 is dropped.
            if (prev != null && row.ts - prev < DUP_WINDOW_MS) continue // card-duplicate
            // Only rows that pass every filter reach here, so dropped rows never move the window.
            lastKeptTsByCard[key] = row.ts
            // In-range rows are reused as is; 0 becomes 1 and 7 becomes 4.
            out.add(if (row.rating in RATING_MIN..RATING_MAX) row else row.copy(rating = row.rating.coerceIn(RATING_MIN, RATING_MAX)))
        }
        return out
    }

    /** Group cleaned rows by card and order them by ts. Drops cards with < 2 reviews. */
    fun items(cleaned: List<ReviewLog>): List<Item> =
        cleaned.groupBy { it.cardKind to it.cardId }
            .mapNotNull { (key, g) ->
                val sorted = g.sortedBy { it.ts }
                // A single review gives no term to score.
                if (sorted.size < 2) return@mapNotNull null
                Item(key.first, key.second, sorted.first().ts,
                    sorted.map { Rev(it.rating, it.elapsedDays.toFloat(), it.scheduledDays.toFloat(), it.state) })
            }
            .sortedWith(compareBy({ it.firstTs }, { it.cardKind }, { it.cardId }))

    /** Full pipeline: [clean] → [items] → 80/20 split by card → flat arrays. */
    fun pack(rows: List<ReviewLog>): Packed {
        val its = items(clean(rows))
        // Items are ordered by first review, so validation gets the cards first seen latest. 10
        // items give a cut of 8, 3 give 2, and 1 gives 0.
        val cut = ((its.size * (1.0 - VAL_FRACTION)).toInt()).coerceIn(0, its.size)
        val (trainReviews, trainBounds, trainTerms) = flat(its.subList(0, cut))
        val (valReviews, valBounds, valTerms) = flat(its.subList(cut, its.size))
        return Packed(trainReviews, trainBounds, valReviews, valBounds, trainTerms, valTerms)
    }

    /** Flatten `[Item]`: reviews packed as 4 floats each, bounds of size n_items+1. */
    private fun flat(sub: List<Item>): Triple<FloatArray, IntArray, Int> {
        val totalReviews = sub.sumOf { it.reviews.size }
        val reviews = FloatArray(totalReviews * 4)
        val bounds = IntArray(sub.size + 1)
        var w = 0
        var count = 0
        var nTerms = 0
        sub.forEachIndexed { idx, item ->
            bounds[idx] = count
            for (r in item.reviews) { // already time-sorted
                reviews[w++] = r.rating.toFloat(); reviews[w++] = r.elapsedDays
                reviews[w++] = r.scheduledDays; reviews[w++] = r.state.toFloat()
                count += 1
            }
            // Items of 2 and 3 reviews give bounds [0, 2, 5], 20 floats and 3 terms.
            nTerms += item.reviews.size - 1
        }
        bounds[sub.size] = count
        return Triple(reviews, bounds, nTerms)
    }
}
