/*
 * Turns one grading of a word card into the kernel's new schedule, using only its arguments and
 * never the clock. preview runs the kernel once per grade on the same prior state and elapsed
 * time, without saving anything. apply runs it once for the chosen grade and returns both the
 * updated Word and the log row. Because both compute the prior state and elapsed time the same
 * way, the previewed interval for a grade matches what apply stores when it is called with the
 * same now.
 */
package com.calneno.ui.study

import com.calneno.data.entity.ReviewLog
import com.calneno.data.entity.Word
import com.calneno.data.memory.GradePreview
import com.calneno.data.memory.KernelRating
import com.calneno.data.memory.ReviewGrade
import com.calneno.data.memory.Scheduling
import com.calneno.data.memory.SchedulingKernel
import com.calneno.data.memory.kernelStateOf
import com.calneno.data.memory.recallForDisplay
import com.calneno.data.memory.toKernelRating
import java.util.concurrent.TimeUnit

/**
 * 单词卡的一次评分：经内核重新排期，并给出要写的 `word` 复习日志（纯函数，不读时钟）。
 */
object CardReview {
    private val ONE_DAY_MS = TimeUnit.DAYS.toMillis(1)

    /** 下次间隔的下限，保证下次复习落在此刻之后。 */
    private val MIN_GAP_MS = TimeUnit.MINUTES.toMillis(5)

    /** 下次间隔达到这么多天算已掌握。 */
    const val MASTERED_INTERVAL_DAYS = 21.0

    /** 距上次复习（没复习过则距录入）经过的天数。 */
    fun elapsedDays(word: Word, now: Long): Double =
        (now - (word.lastReviewAt ?: word.createdAt)).coerceAtLeast(0L) / ONE_DAY_MS.toDouble()

    /** 三档评分各自排出的间隔（天）与此刻的预测回忆率。 */
    fun preview(word: Word, kernel: SchedulingKernel, scheduling: Scheduling, now: Long): GradePreview {
        // The predicted recall below also uses this pre-review state, so it shows recall before
        // the answer counts.
        val before = kernelStateOf(word)
        val elapsed = elapsedDays(word, now)
        // Each grade feeds the same before state and elapsed time into the kernel, then asks for
        // the interval that reaches the target recall, capped at the max interval.
        fun days(grade: ReviewGrade): Double {
            val rating = toKernelRating(grade)
            val after = kernel.review(before, elapsed, rating, null)
            return kernel.nextIntervalDays(after, rating, scheduling.targetRecall, scheduling.maxIntervalDays)
        }
        return GradePreview(
            recallDays = days(ReviewGrade.RECALL),
            vagueDays = days(ReviewGrade.VAGUE),
            forgetDays = days(ReviewGrade.FORGET),
            predictedRecall = kernel.recallForDisplay(before, elapsed),
        )
    }

    /**
     * 评分后的单词与日志：间隔至少 5 分钟；间隔达到 [MASTERED_INTERVAL_DAYS] 为 `MASTERED`，否则
     * `LEARNING`。日志 state 是复习前的卡状态（0 新卡，1 学习，2 复习，3 重学），rating 为 1..4。
     */
    fun apply(
        word: Word,
        grade: ReviewGrade,
        kernel: SchedulingKernel,
        scheduling: Scheduling,
        now: Long,
        durationMs: Long,
        sessionId: String,
    ): Pair<Word, ReviewLog> {
        // These steps repeat preview's computation for the single chosen grade.
        val before = kernelStateOf(word)
        val elapsed = elapsedDays(word, now)
        val rating: KernelRating = toKernelRating(grade)
        val after = kernel.review(before, elapsed, rating, null)
        val intervalDays = kernel.nextIntervalDays(after, rating, scheduling.targetRecall, scheduling.maxIntervalDays)
        val updated = word.copy(
            status = if (intervalDays >= MASTERED_INTERVAL_DAYS) "MASTERED" else "LEARNING",
            nextReviewAt = now + (intervalDays * ONE_DAY_MS).toLong().coerceAtLeast(MIN_GAP_MS),
            lastReviewAt = now,
            totalReviews = word.totalReviews + 1,
            halfLifeDays = after.hDays ?: word.halfLifeDays,
            difficulty = after.difficulty,
            fsrsStability = after.stability,
            fsrsState = after.cardState,
        )
        val log = ReviewLog(
            cardKind = ReviewLog.KIND_WORD,
            cardId = word.id,
            ts = now,
            rating = rating.ordinal + 1,
            elapsedDays = elapsed,
            scheduledDays = ReviewLog.prevScheduledDays(word.lastReviewAt ?: word.createdAt, word.nextReviewAt),
            state = if (word.totalReviews == 0) 0 else word.fsrsState.ordinal + 1,
            durationMs = durationMs,
            origin = "card_study",
            sessionId = sessionId,
            isMakeup = 0,
            logSchemaVer = ReviewLog.CURRENT_SCHEMA_VER,
        )
        return updated to log
    }
}
