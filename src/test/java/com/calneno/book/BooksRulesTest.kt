/*
 * Plain JVM tests of ExcerptReview.schedule under kernels from KernelHub, using a fixed now. There
 * are two excerpts: fresh, never reviewed; and reviewed, with stability 10, three reviews and a
 * review scheduled five days after creation. The tests check that every grade advances the review
 * count and how the grades order the next review. They also check that only a sure forget triggers
 * the ten-minute retest.
 */
package com.calneno.book

import com.calneno.data.entity.Excerpt
import com.calneno.data.memory.Confidence
import com.calneno.data.memory.ExcerptReview
import com.calneno.data.memory.ReviewGrade
import com.calneno.ui.study.KernelHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.TimeUnit

class BooksRulesTest {
    private val day = TimeUnit.DAYS.toMillis(1)
    private val now = 1_700_000_000_000L
    private val fresh = Excerpt(id = 1, bookId = 1, content = "x", createdAt = now - 2 * day)
    private val reviewed = fresh.copy(stability = 10.0, reviewCount = 3, nextReviewAt = fresh.createdAt + 5 * day)

    @Test
    fun scheduleRanksTheGradesUnderEitherKernel() {
        for (kernelId in listOf("FSRS", "HALF_LIFE")) {
            val kernel = KernelHub.forId(kernelId, null)
            for (excerpt in listOf(fresh, reviewed)) {
                // associateWith calls schedule once for each grade, with no confidence, and keys
                // the result by grade.
                val results = ReviewGrade.entries.associateWith { ExcerptReview.schedule(kernel, excerpt, it, null, now) }
                results.values.forEach { r ->
                    assertEquals(excerpt.reviewCount + 1, r.reviewCount)
                    assertTrue(r.stability!! > 0.0)
                    // The 5-minute floor keeps every next review after now.
                    assertTrue(r.nextReviewAt >= now + TimeUnit.MINUTES.toMillis(5))
                }
                // The previous interval is the stored schedule: none for a new excerpt, 5 days here.
                assertEquals(if (excerpt === fresh) 0.0 else 5.0, results.getValue(ReviewGrade.RECALL).prevScheduledDays, 1e-9)
                val at = results.mapValues { it.value.nextReviewAt }
                // The kernel id and all three due times go into the message, so a failure shows
                // which kernel broke the order.
                assertTrue("$kernelId $at", at.getValue(ReviewGrade.FORGET) < at.getValue(ReviewGrade.VAGUE))
                assertTrue("$kernelId $at", at.getValue(ReviewGrade.VAGUE) < at.getValue(ReviewGrade.RECALL))
            }
        }
    }

    @Test
    fun onlyASureForgetGetsTheHypercorrectionRetest() {
        val kernel = KernelHub.forId("FSRS", null)
        // Ten minutes after now is the exact retest time; a guess, no confidence, or a VAGUE grade
        // each land later.
        val retestAt = now + TimeUnit.MINUTES.toMillis(10)
        assertEquals(retestAt, ExcerptReview.schedule(kernel, reviewed, ReviewGrade.FORGET, Confidence.SURE, now).nextReviewAt)
        assertTrue(ExcerptReview.schedule(kernel, reviewed, ReviewGrade.FORGET, Confidence.GUESS, now).nextReviewAt > retestAt)
        assertTrue(ExcerptReview.schedule(kernel, reviewed, ReviewGrade.FORGET, null, now).nextReviewAt > retestAt)
        assertTrue(ExcerptReview.schedule(kernel, reviewed, ReviewGrade.VAGUE, Confidence.SURE, now).nextReviewAt > retestAt)
    }
}
