@file:JvmName("ForecastCardsKt")

package com.calneno.ui.stats

import com.calneno.data.AppSettings
import com.calneno.data.memory.DayBand
import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.ExamPolicy
import com.calneno.data.memory.ForecastCard
import com.calneno.data.memory.ForecastCfg
import com.calneno.data.memory.MemoryScheduler
import com.calneno.data.memory.Scheduling
import com.calneno.data.memory.SprintSurge
import java.time.LocalDate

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
