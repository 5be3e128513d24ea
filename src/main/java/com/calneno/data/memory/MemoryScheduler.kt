package com.calneno.data.memory

import java.time.LocalDate

/**
 * Resolves the recall target and the interval ceiling for a subject.
 */
object MemoryScheduler {

    /** No exam on radar: how far ahead the intervals are allowed to stretch. */
    private const val DEFAULT_RETENTION_DAYS = 180

    /** Targets for the manual strictness dial. `AUTO` has no entry. */
    private val STRICTNESS_TARGET = mapOf(
        ReviewStrictness.RELAXED to 0.80,
        ReviewStrictness.STANDARD to 0.88,
        ReviewStrictness.STRICT to 0.95,
    )

    /**
     * The target before any per-subject exam pressure is applied.
     *
     * A chosen strictness level wins; otherwise the target follows the days
     * left until the exam, or the default when there is none.
     */
    fun baseTargetRecall(
        strictness: ReviewStrictness,
        daysLeft: Int?,
        params: MemoryParams = MemoryParams(),
    ): Double = STRICTNESS_TARGET[strictness] ?: when {
        // Only AUTO reaches this branch, because every named level has an entry in the map.
        daysLeft != null -> MemoryModel.targetRecallFor(daysLeft, params)
        else -> params.defaultTargetRecall
    }

    /**
     * Target and interval ceiling for one (subject, day).
     *
     * With an exam ahead both follow the days left; without one the base
     * target and the default horizon apply.
     */
    fun forSubject(
        strictness: ReviewStrictness,
        exams: List<ExamEntry>,
        subject: String?,
        today: LocalDate,
        params: MemoryParams = MemoryParams(),
    ): Scheduling {
        // Clamped to at least 1, so an exam today or already past is treated as one day away. The
        // target and the ceiling never see zero or negative days.
        val daysLeft = ExamPolicy.nearestExamDaysLeft(subject, today, exams)
            ?.coerceAtLeast(1)
        return if (daysLeft == null) {
            // No exam is on radar. The target is the pinned level or the default, and the ceiling
            // uses the 180-day default horizon.
            Scheduling(
                targetRecall = baseTargetRecall(strictness, null, params),
                maxIntervalDays = MemoryModel.maxIntervalDaysFor(DEFAULT_RETENTION_DAYS, params),
            )
        } else {
            // The base target is computed first from the days left. Exam pressure for the subject
            // is then applied on top, and the ceiling shrinks with the days left.
            Scheduling(
                targetRecall = ExamPolicy.effectiveRetention(
                    subject, today, exams,
                    baseTargetRecall(strictness, daysLeft, params),
                ),
                maxIntervalDays = MemoryModel.maxIntervalDaysFor(daysLeft, params),
            )
        }
    }
}
