/*
 * Builds the review screen's exam countdown text from the chosen exam and a given date. It
 * consults exam policy and the scheduler only to decide whether the cram-retention suffix is
 * added.
 */
package com.calneno.ui.study

import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.ExamPolicy
import com.calneno.data.memory.MemoryScheduler
import com.calneno.data.memory.ReviewStrictness
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * 复习页「距考试还剩 N 天」提示（纯函数，不读时钟）。无考试 → null；今天 → "今天考试"；
 * 已过 → "「{name}」 已过 N 天"；N≥1 → "「{name}」 · 还剩 N 天"，并在冲刺窗口内
 * （1 ≤ N < windowDays）且有效保留高于基线时再加 "· 冲刺保留 X%"。
 */
fun countdownLine(
    exam: ExamEntry?, today: LocalDate, strictness: ReviewStrictness, exams: List<ExamEntry>
): String? {
    exam ?: return null
    val n = ExamPolicy.daysLeft(exam, today)
    if (n == 0L) return "今天考试"
    if (n < 0) return "「${exam.name}」 已过 ${-n} 天"
    val base = "「${exam.name}」 · 还剩 $n 天"
    // The baseline target uses the nearest exam among all exams, floored at 1 day, while effective
    // retention is computed for this exam alone.
    val d = ExamPolicy.nearestExamDaysLeft(null, today, exams)?.coerceAtLeast(1)
    val target = MemoryScheduler.baseTargetRecall(strictness, d)
    val eff = ExamPolicy.effectiveRetention(
        null, today, listOf(exam), target
    )
    // The suffix needs retention strictly above target. For example, n=3, windowDays=7, eff=0.92
    // and target=0.90 append 92%.
    val windowed = n in 1 until exam.windowDays && !(eff <= target)
    return if (windowed) "$base · 冲刺保留 ${(eff * 100).roundToInt()}%" else base
}
