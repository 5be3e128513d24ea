/*
 * Plain-call tests of the settings rules and the calibration pipeline: exam-draft validation and
 * parsing, FsrsGate's adopt, reject or manual decisions, a ReminderPolicy case, LogPacker's
 * cleaning and train/validation split, and MetricsParser's flat-array layouts. The last test
 * drives CalibrateViewModel with a fake FsrsTrainer whose result is switched between runs. It
 * walks through each failure path in turn and then checks that snapshot pruning keeps the most
 * recent five.
 */
package com.calneno.settings

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.data.entity.ReviewLog
import com.calneno.data.memory.AlertKind
import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.ForecastCard
import com.calneno.data.memory.FsrsModel
import com.calneno.data.memory.ReminderPolicy
import com.calneno.optimize.Backtest
import com.calneno.optimize.Bin
import com.calneno.optimize.Decision
import com.calneno.optimize.EvalMetrics
import com.calneno.optimize.FsrsGate
import com.calneno.optimize.FsrsTrainer
import com.calneno.optimize.LogPacker
import com.calneno.optimize.MetricsParser
import com.calneno.optimize.Packed
import com.calneno.optimize.ParamSnapshot
import com.calneno.optimize.SynthLog
import com.calneno.optimize.TrainReport
import com.calneno.ui.optimize.CalibrateState
import com.calneno.ui.optimize.CalibrateViewModel
import com.calneno.ui.settings.examFromDraft
import com.calneno.ui.settings.examSubjectsFromText
import com.calneno.ui.settings.examSubjectsToText
import com.calneno.ui.settings.validateExamDraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDate

/** Robolectric runner throughout, so the native trainer is loaded by one class loader only. */
@RunWith(AndroidJUnit4::class)
class SettingsRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<CalneNoApp>()

    /**
     * Defaults describe a row that passes cleaning: rating 3, schema 2, not makeup, 3 s duration.
     */
    private fun log(card: Long, ts: Long, rating: Int = 3, ver: Int = 2, makeup: Int = 0, dur: Long = 3_000) = ReviewLog(
        cardKind = "word", cardId = card, ts = ts, rating = rating, elapsedDays = 1.0, scheduledDays = 1.0, state = 2,
        durationMs = dur, origin = "t", sessionId = "s", isMakeup = makeup, logSchemaVer = ver,
    )

    @Test
    fun examDraftValidation() {
        // Sprint is accepted as a percent ("80") or a fraction ("0.8"), the window's bounds 0 and
        // 180 pass, and the date is trimmed.
        assertFalse(validateExamDraft(" 2026-12-19 ", "80", "0").hasError)
        assertFalse(validateExamDraft("2026-12-19", "0.8", "180").hasError)
        val bad = validateExamDraft("2026/12/19", "abc", "7.0")
        assertEquals("按 2026-12-19 这样的 yyyy-MM-dd 填", bad.date)
        assertEquals("填 50 到 99 之间的数，或 0.5 到 0.99 之间的小数", bad.sprint)
        assertEquals("提前多少天开始冲刺，填整数（0=只在考试当天）", bad.window)
        // Each field parses but is out of range: a date before 2000, sprint 1 (neither 50..99 nor
        // 0.5..0.99), and window 181.
        val range = validateExamDraft("1999-12-31", "1", "181")
        assertEquals("日期要在 2000-01-01 到 2100-12-31 之间", range.date)
        assertEquals("冲刺保留要在 50% 到 99% 之间", range.sprint)
        assertEquals("提前的天数要在 0 到 180 之间", range.window)

        val fallback = ExamEntry(ExamEntry.DEFAULT_NAME, 0L)
        // A sprint of 40 fails, so no exam is built.
        assertNull(examFromDraft("期末", "2026-12-19", emptyList(), "40", "30", fallback))
        // Split on "，", "、", space and newline, keeping first spellings: the second "数学" and
        // "english" are dropped.
        val subjects = examSubjectsFromText("数学，英语、数学 English\nenglish")
        assertEquals(listOf("数学", "英语", "English"), subjects)
        assertEquals(subjects, examSubjectsFromText(examSubjectsToText(subjects)))
        // A blank name becomes "考试", "95" becomes 0.95, and " 30 " is trimmed to 30.
        val exam = examFromDraft("  ", "2026-12-19", subjects, "95", " 30 ", fallback)!!
        assertEquals(ExamEntry("考试", LocalDate.of(2026, 12, 19).toEpochDay(), subjects, 0.95, 30), exam)
    }

    @Test
    fun gateDecisions() {
        // Ten bins whose observed value is off from the predicted one by dev.
        fun metrics(loss: Float, dev: Float = 0f) =
            EvalMetrics(loss, List(10) { Bin(0.05f + it * 0.09f, 0.05f + it * 0.09f + dev, 100) }, 1000)
        fun report(nTerms: Int = 5000, w0: Float = 0.2f) =
            TrainReport(FloatArray(21) { if (it == 0) w0 else 1f }, 0.4f, 0.3f, 100, nTerms, 10)
        // Backtest 10 against 14 later gives the +40% interval change.
        val bt = Backtest(10f, 0.9f, 100)
        val gate = FsrsGate
        assertEquals(Decision.Reject(listOf("数据不足：999/1000")), gate.decide(metrics(0.4f), metrics(0.3f), report(999), bt, bt))
        assertEquals(Decision.Reject(listOf("数值异常")), gate.decide(metrics(0.4f), metrics(0.3f), report(w0 = Float.NaN), bt, bt))
        // Loss 0.4 to 0.398 is a 0.5% improvement, which is rejected as too small.
        assertEquals(Decision.Reject(listOf("改善不足 0.5%")), gate.decide(metrics(0.4f), metrics(0.398f), report(), bt, bt))
        // 0.4 to 0.38 is 5%, and the extra warning alone does not block adoption.
        assertEquals(Decision.Adopt, gate.decide(metrics(0.4f), metrics(0.38f), report(), bt, bt, listOf("验证集偏少")))
        // A 10% calibration gap and the +40% interval shift each send the decision to Manual,
        // listed alongside the passed warning.
        assertEquals(
            Decision.Manual(listOf("校准曲线偏差偏大（最大 10.0%）", "平均间隔变化 +40%", "验证集偏少")),
            gate.decide(metrics(0.4f), metrics(0.38f, dev = 0.1f), report(), bt, Backtest(14f, 0.9f, 100), listOf("验证集偏少")),
        )
        assertNull(gate.s0OrderViolation(FsrsModel.DEFAULT_PARAMS))
        val swapped = FsrsModel.DEFAULT_PARAMS.copyOf().also { it[2] = 9.0 }
        // Raising the Good weight at index 2 to 9 breaks the expected S0(Good) ≤ S0(Easy) order,
        // and the message prints both values to three decimals.
        assertEquals("首评稳定性顺序不成立：S0(Good)=9.000 > S0(Easy)=8.296", gate.s0OrderViolation(swapped))
    }

    @Test
    fun aCardPastANearExamsCeilingIsDueNotSlipped() {
        // Stability 100 days, 5 days since review, a 3-day ceiling: due, but recall is still near 0.9.
        val decision = ReminderPolicy.decide(listOf(ForecastCard(100.0, 5.0)), emptyList(), 0.9, false, 3.0)
        assertEquals(AlertKind.DUE_NOW, decision?.kind)
    }

    @Test
    fun logPackerCleansAndSplitsByCard() {
        val cleaned = LogPacker.clean(
            listOf(
                log(1, 0), log(1, 600), log(1, 1_200, rating = 7), log(1, 5_000, ver = 1),
                log(1, 6_000, makeup = 1), log(1, 7_000, dur = 70_000), log(2, 0, rating = 0),
            ),
        )
        // Going by the expected triples, the ts 600 row is dropped, rating 7 is kept as 4 and
        // rating 0 as 1, and the schema-1, makeup and 70-second rows are removed.
        assertEquals(listOf(Triple(1L, 0L, 3), Triple(1L, 1_200L, 4), Triple(2L, 0L, 1)), cleaned.map { Triple(it.cardId, it.ts, it.rating) })

        // Ten two-review cards plus a single-review one (dropped): the first eight seen train, the last two validate.
        val rows = (1L..10L).flatMap { c -> listOf(log(c, c * 10_000), log(c, c * 10_000 + 86_400_000, rating = 1)) } + log(11, 0)
        // A fixed seed keeps the shuffle, and so which cards train, reproducible.
        val p = LogPacker.pack(rows.shuffled(java.util.Random(1)))
        // Eight two-review cards give row offsets 0, 2, …, 16, one term per card.
        assertEquals((0..16 step 2).toList(), p.trainBounds.toList())
        assertEquals(listOf(0, 2, 4), p.valBounds.toList())
        assertEquals(8 to 2, p.nTrainTerms to p.nValTerms)
        assertEquals(listOf(3f, 1f, 1f, 2f, 1f, 1f, 1f, 2f), p.trainReviews.take(8))
    }

    @Test
    fun metricsParserLayouts() {
        // 31 floats is too short for the evaluate layout, so it yields NaN loss, zero terms and
        // placeholder bins.
        val short = MetricsParser.parseEvaluate(FloatArray(31))
        assertTrue(short.logloss.isNaN() && short.nTerms == 0 && short.bins.all { it == Bin(-1f, -1f, 0) })
        val m = MetricsParser.parseEvaluate(FloatArray(32) { it.toFloat() })
        // Layout: [0] logloss, [1] term count, then ten bins of three from index 2, so the last
        // bin is (29, 30, 31).
        assertEquals(0f to 1, m.logloss to m.nTerms)
        assertEquals(listOf(Bin(2f, 3f, 4), Bin(29f, 30f, 31)), listOf(m.bins.first(), m.bins.last()))
        assertNull(MetricsParser.parseTrain(FloatArray(25)))
        // 21 params (0..20), then lossFirst, lossLast, nItems, nTerms and ms at 21..25; 25 floats
        // is too short and gives null.
        val t = MetricsParser.parseTrain(FloatArray(26) { it.toFloat() })!!
        assertEquals(listOf(20f, 21f, 22f, 23f, 24f, 25f), listOf(t.params.last(), t.lossFirst, t.lossLast, t.nItems.toFloat(), t.nTerms.toFloat(), t.ms.toFloat()))
    }

    @Test
    fun calibrationFailsOnMissingDataNullTrainerAndGateRejectAndKeepsFiveSnapshots() = runBlocking {
        val c = app.container
        val dao = c.database.paramSnapshotDao()
        var report: TrainReport? = null
        val fake = object : FsrsTrainer {
            // Both methods follow the mutable report, so null first simulates a trainer that
            // produced nothing.
            override fun train(packed: Packed, init: DoubleArray, iters: Int) = report
            override fun evaluate(packed: Packed, params: DoubleArray) = report?.let { EvalMetrics(0.3f, emptyList(), 10) }
        }
        val vm = CalibrateViewModel(c.reviewLogRepository, dao, c.settingsRepository, fake)
        // With no review logs, calibration fails before reaching the trainer.
        assertTrue((vm.run(false) as CalibrateState.Failed).reason.startsWith("还没有可校准的复习记录"))
        SynthLog.generate(3L, 300, 12).forEach { c.database.reviewLogDao().insert(it) }
        assertTrue((vm.run(false) as CalibrateState.Failed).reason.startsWith("端侧训练器没跑出结果"))
        // A report with only 10 terms reaches the gate, which rejects it as 10/1000.
        report = TrainReport(FsrsModel.DEFAULT_PARAMS.map { it.toFloat() }.toFloatArray(), 0.4f, 0.3f, 10, 10, 1)
        assertEquals(CalibrateState.Failed("门禁拒绝：数据不足：10/1000"), vm.run(false))
        // Nothing passed the gate, so there is nothing to adopt.
        assertFalse(vm.adopt())

        // Seven snapshots stamped 0..6, of which pruning keeps the five most recent, 2..6.
        repeat(7) { dao.insert(ParamSnapshot(params = "$it", ts = it.toLong(), nTerms = 1, logloss = 0.3, engineVer = ParamSnapshot.ENGINE_VER)) }
        dao.pruneToMostRecent(ParamSnapshot.MAX_KEEP)
        assertEquals(listOf("2", "3", "4", "5", "6"), dao.getAll().map { it.params })
    }
}
