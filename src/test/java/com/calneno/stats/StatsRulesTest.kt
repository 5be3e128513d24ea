/*
 * Checks the pure stats logic directly, without the UI: the heatmap grid and its levels, the load
 * forecast from buildStats, stability and half-life binning with share labels, the sprint-surge
 * pick across exam subject lanes, and forgetting-curve buckets. Everything runs in UTC from a
 * fixed Wednesday, 2024-05-15, so week layout and day boundaries stay the same on any machine.
 * sprintSurgeFor takes its forecast and scheduling as lambdas, so the test can fake peaks and
 * record the config each lane was forecast under.
 */
package com.calneno.stats

import com.calneno.data.AppSettings
import com.calneno.data.dao.ReviewGapRow
import com.calneno.data.dao.ScheduledExcerptRow
import com.calneno.data.dao.ScheduledMemoryRow
import com.calneno.data.entity.Mistake
import com.calneno.data.memory.DayBand
import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.ForecastCard
import com.calneno.data.memory.ForecastCfg
import com.calneno.data.memory.ReviewStrictness
import com.calneno.data.memory.Scheduling
import com.calneno.data.memory.SprintSurge
import com.calneno.ui.habit.buildHeatmapCells
import com.calneno.ui.stats.GapSample
import com.calneno.ui.stats.ReviewHeatmapLogic
import com.calneno.ui.stats.SprintSurgeState
import com.calneno.ui.stats.StabilityBins
import com.calneno.ui.stats.buildStats
import com.calneno.ui.stats.curvePoints
import com.calneno.ui.stats.durabilityBuckets
import com.calneno.ui.stats.gapSamples
import com.calneno.ui.stats.sprintSurgeFor
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StatsRulesTest {
    private val zone = ZoneOffset.UTC
    private val wed = LocalDate.of(2024, 5, 15)
    private val day = 86_400_000L
    private fun noon(d: LocalDate) = d.atTime(12, 0).toInstant(zone).toEpochMilli()

    @Test
    fun heatmapGridAndLevels() {
        // Two week rows ending on Wednesday's week start on Monday 2024-05-06; the days after
        // Wednesday in the last row are null.
        val grid = buildHeatmapCells(wed, 2)
        assertEquals(listOf(7, 7), grid.map { it.size })
        assertEquals(LocalDate.of(2024, 5, 6), grid[0][0])
        assertEquals(wed, grid[1][2])
        assertEquals(List(4) { null }, grid[1].drop(3))

        // Only nonzero counts 1..10 are ranked, giving 9.
        assertEquals(9.0, ReviewHeatmapLogic.nonZeroP90(listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10)), 0.0)
        // With no nonzero counts the reference falls back to 1.0.
        assertEquals(1.0, ReviewHeatmapLogic.nonZeroP90(listOf(0, 0)), 0.0)
        // Against a reference of 8, the counts 0, 1, 4, 6 and 8 map to levels 0 to 4, and 20 stays
        // capped at 4.
        assertEquals(listOf(0, 1, 2, 3, 4, 4), listOf(0, 1, 4, 6, 8, 20).map { ReviewHeatmapLogic.level(it, 8.0) })

        // Three reviews today, one yesterday, five long before the grid (they don't raise the top level).
        val ts = List(3) { noon(wed) + it } + noon(wed.minusDays(1)) + List(5) { noon(LocalDate.of(2024, 1, 2)) }
        // One cell per grid slot, 14 in all; the first ten cover 05-06 to 05-15, so yesterday (1
        // review) is cell 8 and today (3 reviews) is cell 9.
        val cells = ReviewHeatmapLogic.cells(ts, wed, 2, zone)
        assertEquals(14, cells.size)
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 0, 2, 4), cells.take(10).map { it.level })
        // The four slots after today are placeholders with no date and the future marker level.
        assertTrue(cells.drop(10).all { it.date == null && it.level == ReviewHeatmapLogic.LEVEL_FUTURE })
    }

    @Test
    fun forecastBandsComeFromUsableCardsAndTheCurrentScheduling() {
        val now = noon(wed)
        val settings = AppSettings(reviewStrictness = ReviewStrictness.STANDARD, dailyWordGoal = 0)
        // Due 300 days ago with stability 1.0, this is the only usable input; the null stability,
        // the NaN mistake and the zero-stability excerpt are not counted.
        val overdue = ScheduledMemoryRow(now - 300 * day, 1.0, now - 400 * day, now - 500 * day, fsrsStability = 1.0)
        val unusable = ScheduledMemoryRow(now, 1.0, null, now, fsrsStability = null)
        val stats = buildStats(
            settings, listOf(overdue, unusable), listOf(Mistake(subject = "数学", fsrsStability = Double.NaN)),
            listOf(ScheduledExcerptRow(stability = 0.0, createdAt = now)), emptyList(), emptyList(), now, zone,
        )
        val bands = stats.load.bands
        assertEquals(1, stats.load.usableCards)
        assertEquals(ForecastCfg.HORIZON_DAYS, bands.size)
        // An overdue card lands on day 0; a lapse (p = 1 - 0.88) spreads 0.5/0.3/0.2 over the next days.
        assertEquals(listOf(1.0, 0.06, 0.036, 0.024, 0.0), bands.take(5).map { it.mean }.map { Math.round(it * 1000) / 1000.0 })
        // Day 1 gets 0.5 of the 0.12 lapse chance, so its mean is 0.06 and its sd is sqrt(0.88 *
        // 0.12 * 0.5²).
        assertEquals(sqrt(0.88 * 0.12 * 0.25), bands[1].sd, 1e-9)
        // The card's 1.0-day stability falls in the 1-2 day bin.
        assertEquals(1, stats.load.bins.single { it.label == "1-2 天" }.count)

        // The daily new-word goal adds its learning steps on every day.
        val intake = buildStats(settings.copy(dailyWordGoal = 4), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), now, zone)
        // With no cards at all, the means come only from the goal of 4 new words a day and level
        // off at 10 from day 2.
        assertEquals(listOf(5.0, 8.0, 10.0, 10.0), intake.load.bands.take(4).map { it.mean })
        assertEquals(0, intake.load.usableCards)
    }

    @Test
    fun stabilityBinsDurabilityAndShareLabels() {
        // Only the five finite, non-negative values are binned: -1, NaN and infinity are dropped,
        // so each kept value is 20% and the two values of a year or more make 40%.
        val bins = StabilityBins.bin(listOf(0.2, 0.5, 3.0, 365.0, 400.0, -1.0, Double.NaN, Double.POSITIVE_INFINITY))
        assertEquals(12, bins.size)
        assertEquals(listOf("≤0.5 天", "0.5-1 天", "1-2 天", "2-4 天"), bins.take(4).map { it.label })
        assertEquals("1 年以上", bins.last().label)
        // 0.5 falls into the 0.5-1 bin, not the ≤0.5 bin.
        assertEquals(listOf(1, 1, 0, 1), bins.take(4).map { it.count })
        assertEquals(2, bins.last().count)
        assertEquals(listOf("20%", "20%", "0%", "20%"), bins.take(4).map { it.shareLabel })
        assertEquals("40%", bins.last().shareLabel)
        // One value in 300 is about 0.33%, shown as under 1%.
        assertEquals("不足 1%", StabilityBins.bin(List(299) { 1.5 } + 100.0).single { it.count == 1 }.shareLabel)

        // Buckets are cumulative, at least each minimum half-life; NaN is left out, so the four
        // finite values give 3/4, 2/4 and 1/4.
        val buckets = durabilityBuckets(listOf(0.5, 2.0, 8.0, 40.0, Double.NaN))
        assertEquals(listOf(1, 7, 30, 90, 365), buckets.map { it.minHalfLifeDays })
        assertEquals(listOf(3, 2, 1, 0, 0), buckets.map { it.count })
        assertEquals(listOf("75%", "50%", "25%", "0%", "0%"), buckets.map { it.shareLabel })
        // One half-life in 300 reaches the 365-day bucket, so its share is under 1%.
        assertEquals("不足 1%", durabilityBuckets(List(299) { 0.5 } + 400.0).last().shareLabel)
    }

    @Test
    fun surgePicksTheLaneWithTheHighestPeakOverMedian() {
        val exam = ExamEntry("期末", LocalDate.of(2024, 6, 1).toEpochDay(), subjects = listOf("数学", " 英语 ", "政治"))
        val settings = AppSettings(reviewStrictness = ReviewStrictness.RELAXED, examList = listOf(exam))
        // Subjects are matched after trimming, giving two 数学 cards, two 英语 cards and one 政治 card.
        val cards = listOf("数学", "数学", "英语", " 英语", "政治").map { ForecastCard(5.0, 1.0, it) }
        val base = ForecastCfg(retention = 0.8, maxIntervalDays = 180.0)
        val seen = mutableListOf<ForecastCfg>()
        val peaks = mapOf("数学" to 10.0, "英语" to 3.0)
        // The fake forecast has days 0-2 at 1.0 and the lane's peak on day 3, so each
        // peak-over-median ratio equals the peak: 10 for 数学 and 3 for 英语.
        val forecast = { lane: List<ForecastCard>, cfg: ForecastCfg ->
            seen += cfg
            listOf(1.0, 1.0, 1.0, peaks.getValue(lane.first().subject.trim())).mapIndexed { i, m -> DayBand(i, m, 0.0) }
        }
        // The fake scheduling always returns 0.99 retention and a 20-day cap, and the recorded
        // configs show the lanes ran under it.
        val schedule = { _: AppSettings, _: String?, _: LocalDate -> Scheduling(0.99, 20.0) }
        val surge = sprintSurgeFor(settings, { cards }, base, wed, schedule, forecast)
        assertEquals(SprintSurgeState("数学", 10.0), surge)
        assertTrue(surge.warn)
        assertTrue(SprintSurge.warningLine(surge.ratio!!).contains("10.0 倍"))
        // Lanes run under the exam's ramped schedule; the one-card lane (政治) is skipped.
        assertEquals(listOf(0.99, 0.99), seen.map { it.retention })
        assertEquals(20.0, seen.first().maxIntervalDays, 0.0)

        // Without an exam there is no surge lane and no ratio.
        assertEquals(SprintSurgeState(""), sprintSurgeFor(settings.copy(examList = emptyList()), { cards }, base, wed, schedule, forecast))
        // A schedule at the base's 0.8 retention gives no warning, even though the same forecast
        // still peaks at 10.
        val flat = sprintSurgeFor(settings, { cards }, base, wed, { _, _, _ -> Scheduling(0.8, 20.0) }, forecast)
        assertFalse(flat.warn)
    }

    @Test
    fun forgettingCurveBinsObservedRecallByGap() {
        val rows = listOf(ReviewGapRow(null, true), ReviewGapRow(0.0, false), ReviewGapRow(2.0, true))
        // A missing gap and a zero gap are both dropped, so only the 2.0-day row becomes a sample.
        assertEquals(listOf(GapSample(2.0, true)), gapSamples(rows))
        // Nine samples are still too few, so no curve points are returned.
        assertTrue(curvePoints(List(9) { GapSample(1.0, true) }).isEmpty())

        // Four samples each at gaps of 0.5, 5 and 120 days, recalled 3, 2 and 1 times.
        val samples = listOf(true, true, true, false).map { GapSample(0.5, it) } +
            listOf(true, false, true, false).map { GapSample(5.0, it) } +
            listOf(true, false, false, false).map { GapSample(120.0, it) }
        val points = curvePoints(samples)
        assertEquals(listOf("0-1 天", "1-3 天", "3-7 天", "7-14 天", "14-30 天", "30-90 天", "90 天以上"), points.map { it.label })
        // Each bucket's recall is the share of its samples recalled, e.g. 3 of 4 is 0.75; empty
        // buckets give null.
        assertEquals(listOf(0.75, null, 0.5, null, null, null, 0.25), points.map { it.observedRecall })
        assertEquals(listOf(4, 0, 4, 0, 0, 0, 4), points.map { it.sampleCount })
        // Midpoints come from the bucket bounds, even for the empty 1-3 day bucket: 0.5, 2.0 and
        // 5.0.
        assertEquals(listOf(0.5, 2.0, 5.0), points.take(3).map { it.midGapDays })
        assertNull(points[1].observedRecall)
    }
}
