package com.calneno.ui.stats

import com.calneno.data.AppSettings
import com.calneno.data.dao.ScheduledExcerptRow
import com.calneno.data.dao.ScheduledMemoryRow
import com.calneno.data.entity.Mistake
import com.calneno.data.memory.DayBand
import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.ExamPolicy
import com.calneno.data.memory.ForecastCard
import com.calneno.data.memory.ForecastCfg
import com.calneno.data.memory.MemoryScheduler
import com.calneno.data.memory.Scheduling
import com.calneno.data.memory.SprintSurge
import java.time.LocalDate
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

/** The forecastable cohort as the memory engine's input type, mapped 1:1. */
fun List<ScheduledCard>.toForecastCards(): List<ForecastCard> =
    map { ForecastCard(stabilityDays = it.stabilityDays, elapsedDays = it.elapsedDays, subject = it.subject) }

/** The surge ribbon state. For each exam (and each of its linked subjects, or
 *  all cards when it links none) the matching cards are forecast under that
 *  exam's ramped schedule, and the lane with the highest peak/median ratio wins.
 *  Empty when there are no exams, no cards, or no lane whose schedule ramps
 *  above the base target recall. */
fun sprintSurgeFor(
    settings: AppSettings,
    cards: () -> List<ForecastCard>,
    cfgBase: ForecastCfg,
    today: LocalDate,
    scheduleOf: (AppSettings, String?, LocalDate) -> Scheduling,
    forecast: (List<ForecastCard>, ForecastCfg) -> List<DayBand>,
): SprintSurgeState {
    val exams = settings.examList
    if (exams.isEmpty()) return SprintSurgeState("")
    val forecastable = cards()
    // cards() runs only after at least one exam is found.
    if (forecastable.isEmpty()) return SprintSurgeState("")

    var worst: SprintSurgeState? = null
    exams.forEach { exam ->
        val subjectKeys = exam.subjects.map { it.trim() }.filter { it.isNotEmpty() }
        // An exam with no non-blank subjects gets a single null lane covering every card.
        val lanes: List<String?> = subjectKeys.ifEmpty { listOf(null) }
        for (laneSubject in lanes) {
            // The card subject is trimmed and matched ignoring case. Lane keys are already
            // trimmed.
            val laneCards = if (laneSubject == null) forecastable
            else forecastable.filter { it.subject.trim().equals(laneSubject, ignoreCase = true) }
            // Lanes with fewer than two cards are skipped.
            if (laneCards.size < 2) continue

            // Floored at 1, so an exam today or already past counts as one day left. This stays
            // null when no exam matches.
            val daysLeft = ExamPolicy.nearestExamDaysLeft(laneSubject, today, exams)?.coerceAtLeast(1)
            val base = MemoryScheduler.baseTargetRecall(settings.reviewStrictness, daysLeft)
            val ramped = scheduleOf(onlyExam(settings, exam), laneSubject, today)
            // A lane whose ramped target does not exceed the base target has no surge to show.
            if (ramped.targetRecall <= base) continue

            val laned = cfgBase.copy(retention = ramped.targetRecall, maxIntervalDays = ramped.maxIntervalDays)
            val ratio = SprintSurge.peakMedianRatio(forecast(laneCards, laned)) ?: continue
            // Strictly greater keeps the first lane on ties. A null stored ratio counts as 0.
            if (worst == null || ratio > (worst!!.ratio ?: 0.0)) {
                // The all-cards lane gets a generic label instead of a subject name.
                worst = SprintSurgeState(laneSubject ?: "考试", ratio)
            }
        }
    }
    return worst ?: SprintSurgeState("")
}

/** A settings view carrying exactly [exam]. */
private fun onlyExam(settings: AppSettings, exam: ExamEntry): AppSettings =
    settings.copy(examList = listOf(exam))
