/*
 * Checks the study rules against a fixed now (1_700_000_000_000 ms) and a fixed today (2024-03-10)
 * in UTC: session queue order, applying each grade through both kernels, streak counting, and
 * tomorrow's forecast. CardReview.apply returns the updated word paired with its ReviewLog, and
 * both are checked; preview must predict the same recall interval that apply then schedules.
 * Kernels are looked up by id through KernelHub, so each check runs once for each kernel.
 */
package com.calneno.study

import com.calneno.data.AppSettings
import com.calneno.data.dao.ScheduledMemoryRow
import com.calneno.data.entity.ReviewLog
import com.calneno.data.entity.Word
import com.calneno.data.memory.CardState
import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.FsrsKernel
import com.calneno.data.memory.FsrsModel
import com.calneno.data.memory.HalfLifeKernel
import com.calneno.data.memory.ReviewGrade
import com.calneno.ui.study.CardReview
import com.calneno.ui.study.CardSessionQueue
import com.calneno.ui.study.KernelHub
import com.calneno.ui.study.StudyStreak
import com.calneno.ui.study.TomorrowForecast
import com.calneno.ui.study.TomorrowLoad
import com.calneno.ui.study.schedulingForSubject
import com.calneno.ui.study.tomorrowLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

class StudyRulesTest {
    private val day = TimeUnit.DAYS.toMillis(1)
    private val now = 1_700_000_000_000L
    private val zone = ZoneId.of("UTC")
    private val today = LocalDate.of(2024, 3, 10)
    private fun at(date: LocalDate, hour: Int) = date.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli()

    /**
     * By default a word has never been reviewed, was created ten days ago, and has nextReviewAt 0.
     */
    private fun word(id: Long, nextReviewAt: Long = 0L, createdAt: Long = now - 10 * day, totalReviews: Int = 0) =
        Word(id = id, text = "w$id", meaning = "m", nextReviewAt = nextReviewAt, createdAt = createdAt, totalReviews = totalReviews)

    /**
     * Last reviewed five days ago and due one day ago, so it is five days elapsed on a four-day
     * schedule; used for the log checks below.
     */
    private val reviewed = Word(
        id = 7, text = "x", meaning = "y", status = "LEARNING", createdAt = now - 20 * day, lastReviewAt = now - 5 * day,
        nextReviewAt = now - day, totalReviews = 3, fsrsStability = 6.0, difficulty = 5.0, halfLifeDays = 20.0,
        fsrsState = CardState.REVIEW,
    )

    @Test
    fun queueTakesDueWordsByDueTimeThenNewWordsUpToTheGoal() {
        val words = listOf(
            word(1, nextReviewAt = now - day, totalReviews = 1),
            word(2, nextReviewAt = now - 3 * day, totalReviews = 1),
            word(3, nextReviewAt = now + day, totalReviews = 1),
            word(4, createdAt = now - 2 * day),
            word(5, createdAt = now - 5 * day),
            // Scheduled but never reviewed and not yet due: neither new nor due.
            word(6, nextReviewAt = now + 1),
        )
        // Arguments are goal, reviews done today and due cap: due words come first by due time (2
        // before 1), then new words oldest first (5 before 4); 3 is not yet due.
        assertEquals(listOf(2L, 1L, 5L, 4L), CardSessionQueue.compose(words, now, 20, 0, 10).map { it.id })
        // Goal 5 with 4 reviewed today leaves one new slot; a due cap of 1 keeps the earliest due.
        assertEquals(listOf(2L, 5L), CardSessionQueue.compose(words, now, 5, 4, 1).map { it.id })
        // Seven reviews already exceed the goal of 5, so no new words are added; due words are
        // still taken.
        assertEquals(listOf(2L, 1L), CardSessionQueue.compose(words, now, 5, 7, 10).map { it.id })
    }

    @Test
    fun eachGradeReschedulesThroughTheKernelAndLogsTheReview() {
        // With no settings and no subject the defaults apply: 0.9 target recall and a 90-day cap.
        val scheduling = schedulingForSubject(null, subject = null, today)
        assertEquals(0.9, scheduling.targetRecall, 1e-9)
        assertEquals(90.0, scheduling.maxIntervalDays, 1e-9)
        for (kernelId in listOf("FSRS", "HALF_LIFE")) {
            val kernel = KernelHub.forId(kernelId, null)
            val results = ReviewGrade.entries.associateWith { CardReview.apply(reviewed, it, kernel, scheduling, now, 1500L, "s") }
            results.forEach { (grade, result) ->
                val (w, log) = result
                assertEquals(4, w.totalReviews)
                assertEquals(now, w.lastReviewAt)
                // Every grade, even FORGET, puts the next review at least five minutes out.
                assertTrue(w.nextReviewAt >= now + TimeUnit.MINUTES.toMillis(5))
                assertEquals(ReviewLog.KIND_WORD, log.cardKind)
                assertEquals(7L, log.cardId)
                assertEquals(mapOf(ReviewGrade.RECALL to 3, ReviewGrade.VAGUE to 2, ReviewGrade.FORGET to 1)[grade], log.rating)
                // Elapsed is now minus last review (5 days); scheduled is due time minus last
                // review (4 days).
                assertEquals(5.0, log.elapsedDays, 1e-9)
                assertEquals(4.0, log.scheduledDays, 1e-9)
                // A card in REVIEW state logs state 2; a new word logs 0 below.
                assertEquals(2, log.state)
                assertEquals(ReviewLog.CURRENT_SCHEMA_VER, log.logSchemaVer)
            }
            val next = results.mapValues { it.value.first.nextReviewAt }
            assertTrue("$kernelId $next", next.getValue(ReviewGrade.FORGET) < next.getValue(ReviewGrade.VAGUE))
            assertTrue("$kernelId $next", next.getValue(ReviewGrade.VAGUE) < next.getValue(ReviewGrade.RECALL))
            // The preview shows the same interval the grade then schedules.
            val preview = CardReview.preview(reviewed, kernel, scheduling, now)
            // The preview's recall days, turned to milliseconds and truncated, equal the RECALL
            // due time.
            assertEquals(now + (preview.recallDays * day).toLong(), next.getValue(ReviewGrade.RECALL))
        }
        val fsrs = FsrsKernel()
        val lapsed = CardReview.apply(reviewed, ReviewGrade.FORGET, fsrs, scheduling, now, 0L, "s").first
        // A lapse under FSRS moves the card to RELEARNING, keeps it LEARNING, and lowers its
        // stability below 6.0.
        assertEquals(CardState.RELEARNING, lapsed.fsrsState)
        assertEquals("LEARNING", lapsed.status)
        assertTrue(lapsed.fsrsStability!! < 6.0)
        // A RECALL on a card with 30-day stability marks it MASTERED.
        assertEquals("MASTERED", CardReview.apply(reviewed.copy(fsrsStability = 30.0), ReviewGrade.RECALL, fsrs, scheduling, now, 0L, "s").first.status)
        // A new word starts from the first-answer stability (FSRS) or from MemoryState.NEW (half-life), and logs state 0.
        val (first, firstLog) = CardReview.apply(word(8), ReviewGrade.RECALL, fsrs, scheduling, now, 0L, "s")
        assertEquals(FsrsModel.DEFAULT_PARAMS[2], first.fsrsStability!!, 1e-9)
        assertEquals(0, firstLog.state)
        assertEquals(0.0, firstLog.scheduledDays, 0.0)
        // Under the half-life kernel a new word starts at 1.5 days on RECALL and 0.5 days on
        // FORGET.
        assertEquals(1.5, CardReview.apply(word(8), ReviewGrade.RECALL, HalfLifeKernel(), scheduling, now, 0L, "s").first.halfLifeDays, 1e-9)
        assertEquals(0.5, CardReview.apply(word(8), ReviewGrade.FORGET, HalfLifeKernel(), scheduling, now, 0L, "s").first.halfLifeDays, 1e-9)
        // An exam 10 days ahead raises the target and caps intervals at half the days left.
        val exam = schedulingForSubject(AppSettings(examList = listOf(ExamEntry("期末", today.plusDays(10).toEpochDay()))), null, today)
        assertEquals(5.0, exam.maxIntervalDays, 1e-9)
        assertTrue(exam.targetRecall > 0.94)
        val capped = CardReview.apply(reviewed.copy(fsrsStability = 30.0), ReviewGrade.RECALL, fsrs, exam, now, 0L, "s").first
        // Even a 30-day stability is held to the exam's 5-day cap.
        assertEquals(now + 5 * day, capped.nextReviewAt)
    }

    @Test
    fun streakCountsConsecutiveStudyDaysEndingTodayOrYesterday() {
        fun streak(vararg ts: Long) = StudyStreak.streakDays(ts.toList(), zone, today)
        // Several reviews on one day count as one day: today, yesterday and the day before give 3.
        assertEquals(3, streak(at(today, 9), at(today, 20), at(today.minusDays(1), 8), at(today.minusDays(2), 23)))
        // Nothing yet today: the streak still runs from yesterday.
        assertEquals(2, streak(at(today.minusDays(1), 8), at(today.minusDays(2), 8)))
        // With no review yesterday, the run stops at today.
        assertEquals(1, streak(at(today, 8), at(today.minusDays(2), 8)))
        // A last review two days ago ends the streak at 0.
        assertEquals(0, streak(at(today.minusDays(2), 8)))
        assertEquals(0, streak())
    }

    @Test
    fun tomorrowForecastAveragesTheKernelRecallOfTomorrowsRows() {
        // The window runs from tomorrow's midnight to one millisecond before the next midnight.
        val window = TomorrowForecast.window(zone, today)
        assertEquals(at(today.plusDays(1), 0), window.first)
        assertEquals(at(today.plusDays(2), 0) - 1, window.last)
        val morning = at(today.plusDays(1), 9)
        val evening = at(today.plusDays(1), 20)
        val rows = listOf(
            // Due exactly one stability after the last review: FSRS recall 0.9.
            ScheduledMemoryRow(morning, 0.5, morning - 10 * day, morning - 30 * day, fsrsStability = 10.0),
            // No stability: seeded from the half-life, so recall 0.5 one half-life after creation.
            ScheduledMemoryRow(evening, 2.0, null, evening - 2 * day, fsrsStability = null),
            ScheduledMemoryRow(at(today.plusDays(2), 0), 1.0, null, now, fsrsStability = 1.0),
        )
        // The third row is due at the day-after's midnight, just outside the window, so two words
        // remain; FSRS recall 0.9 and 0.5 average to 70%.
        val fsrsLoad = TomorrowForecast.of(rows, window, FsrsKernel())
        assertEquals(TomorrowLoad(wordCount = 2, sampledCount = 2, predictedRecallPercent = 70), fsrsLoad)
        assertEquals("明天预计复习 2 词 · 到时候大约还记得 70%", tomorrowLine(fsrsLoad))
        // The half-life kernel reads the half-lives: 2^-20 and 2^-1.
        assertEquals(25, TomorrowForecast.of(rows, window, HalfLifeKernel()).predictedRecallPercent)
        // Only the out-of-window row is left, so nothing is scheduled tomorrow.
        assertEquals("明天没有排期", tomorrowLine(TomorrowForecast.of(rows.drop(2), window, FsrsKernel())))
    }
}
