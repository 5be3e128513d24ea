package com.calneno.ui.stats

import com.calneno.data.dao.ScheduledExcerptRow
import com.calneno.data.dao.ScheduledMemoryRow
import com.calneno.data.entity.Mistake
import java.util.concurrent.TimeUnit

/** Pure builder for the forecast's card subset. Only cards whose stability is a
 *  finite positive number are included. */
object ForecastCards {

    /**
     * Each card is tagged with one of these kinds; the output lists words, then mistakes, then
     * excerpts.
     */
    const val KIND_WORD = "word"
    const val KIND_MISTAKE = "mistake"
    const val KIND_EXCERPT = "excerpt"

    /**
     * Elapsed days are fractional: a 36-hour gap gives 1.5. An anchor later than now clamps to 0.
     */
    private val ONE_DAY_MS = TimeUnit.DAYS.toMillis(1)

    fun of(
        words: List<ScheduledMemoryRow>,
        mistakes: List<Mistake>,
        excerpts: List<ScheduledExcerptRow>,
        now: Long,
    ): List<ScheduledCard> {
        val result = mutableListOf<ScheduledCard>()
        // Rows whose stability is null, zero, negative, NaN or infinite are dropped, so the output
        // can be shorter than the inputs.
        words.forEach { row ->
            val stability = usable(row.fsrsStability) ?: return@forEach
            result += ScheduledCard(
                kind = KIND_WORD,
                stabilityDays = stability,
                elapsedDays = elapsed(row.anchorAt, now),
            )
        }
        // Mistakes count elapsed time from createdAt and are the only kind that carries a subject.
        mistakes.forEach { m ->
            val stability = usable(m.fsrsStability) ?: return@forEach
            result += ScheduledCard(
                kind = KIND_MISTAKE,
                stabilityDays = stability,
                elapsedDays = elapsed(m.createdAt, now),
                subject = m.subject,
            )
        }
        excerpts.forEach { row ->
            val stability = usable(row.stability) ?: return@forEach
            result += ScheduledCard(
                kind = KIND_EXCERPT,
                stabilityDays = stability,
                elapsedDays = elapsed(row.createdAt, now),
            )
        }
        return result
    }

    // -- helpers --

    private fun elapsed(anchorAt: Long, now: Long): Double =
        (now - anchorAt).coerceAtLeast(0L).toDouble() / ONE_DAY_MS

    /** Stability gate: usable if it's a positive, finite number. */
    private fun usable(value: Double?): Double? =
        value?.takeIf { it > 0.0 && !it.isInfinite() && !it.isNaN() }
}
