package com.calneno.data.memory

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Exam → subject → effective-retention derivation.
 *
 * Inside an exam's window (0 ≤ days left ≤ window) the target retention of a linked subject
 * interpolates from the baseline toward the exam's sprint retention as the exam nears;
 * unlinked subjects keep the baseline. The result is capped at [MAX_EFFECTIVE_RETENTION].
 */

object ExamPolicy {
    const val MAX_EFFECTIVE_RETENTION = 0.97

    /** An exam without any non-blank subject applies to every subject. */
    fun linksSubject(exam: ExamEntry, subject: String?): Boolean {
        // Holds even for a null or blank subject.
        if (exam.subjects.none { it.isNotBlank() }) return true
        if (subject == null) return false
        val needle = subject.trim()
        if (needle.isEmpty()) return false
        // Both sides are trimmed and compared case-insensitively.
        return exam.subjects.any { it.trim().equals(needle, ignoreCase = true) }
    }

    fun daysLeft(exam: ExamEntry, today: LocalDate): Long =
        ChronoUnit.DAYS.between(today, LocalDate.ofEpochDay(exam.epochDay))

    fun effectiveRetention(subject: String?, today: LocalDate, exams: List<ExamEntry>, rBase: Double): Double {
        var r = rBase
        for (exam in exams) {
            if (!linksSubject(exam, subject)) continue
            val left = daysLeft(exam, today)
            if (left >= 0L && left <= exam.windowDays) {
                // Example: window 30, 15 days left gives progress 0.5. With base 0.9 and sprint
                // 0.95 that is 0.925. A zero window applies full sprint on exam day only.
                val progress = if (exam.windowDays > 0) 1.0 - left.toDouble() / exam.windowDays else 1.0
                // With overlapping exams the highest target wins. A sprint below base never lowers
                // r.
                r = maxOf(r, rBase + (exam.rSprint - rBase) * progress)
            }
        }
        // The cap also applies to rBase itself when no exam is in its window.
        return r.coerceAtMost(MAX_EFFECTIVE_RETENTION)
    }

    fun nearestExamDaysLeft(subject: String?, today: LocalDate, exams: List<ExamEntry>): Int? {
        var best = Long.MAX_VALUE
        for (exam in exams) {
            if (!linksSubject(exam, subject)) continue
            val left = daysLeft(exam, today)
            // Past exams (negative days left) are ignored.
            if (left >= 0L && left < best) best = left
        }
        return if (best == Long.MAX_VALUE) null else best.toInt()
    }
}
