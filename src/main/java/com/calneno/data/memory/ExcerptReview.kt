package com.calneno.data.memory

import com.calneno.data.entity.Excerpt
import com.calneno.data.entity.ReviewLog
import java.util.concurrent.TimeUnit

/**
 * Excerpt review over the shared scheduling kernel: maps excerpt state into a kernel review and
 * computes the next review time.
 */

object ExcerptReview {
    private const val ONE_DAY_MS = 86_400_000L

    /**
     * Schedules at retention 0.9 with a 365-day interval cap and a 5-minute floor; a hypercorrection
     * retest, when one applies, can pull the next review earlier.
     */
    fun schedule(
        kernel: SchedulingKernel,
        excerpt: Excerpt,
        grade: ReviewGrade,
        conf: Confidence?,
        now: Long,
    ): ExcerptReviewResult {
        val before = kernelStateOf(excerpt)
        // Fractional days since creation, not since the last review.
        val elapsedDays = (now - excerpt.createdAt).coerceAtLeast(0L) / ONE_DAY_MS.toDouble()
        val kernelRating = toKernelRating(grade)
        val after = kernel.review(before, elapsedDays, kernelRating, conf)
        val rawIntervalDays = kernel.nextIntervalDays(
            after,
            kernelRating,
            0.9,
            365.0,
        )
        // toLong truncates. The 5-minute floor keeps the next review from falling at or before
        // now.
        val rawAt = now + (ONE_DAY_MS * rawIntervalDays).toLong().coerceAtLeast(TimeUnit.MINUTES.toMillis(5))
        val retestMinutes = Hypercorrection.retestDelayMinutes(conf, grade != ReviewGrade.FORGET)
        val nextReviewAt = if (retestMinutes == null) {
            rawAt
        } else {
            // A retest can only move the review earlier, never later.
            rawAt.coerceAtMost(now + TimeUnit.MINUTES.toMillis(retestMinutes))
        }
        // Uses the excerpt's stored schedule from before this review.
        val prevScheduledDays = ReviewLog.prevScheduledDays(excerpt.createdAt, excerpt.nextReviewAt)
        return ExcerptReviewResult(
            stability = after.stability,
            reviewCount = excerpt.reviewCount + 1,
            nextReviewAt = nextReviewAt,
            prevScheduledDays = prevScheduledDays,
        )
    }
}
