/*
 * UI and worker tests for the settings screen. They tap and type through MainActivity, then read
 * the settings back through a fresh SettingsRepository to check what was persisted. They cover
 * choices, switches and the exam editor, then the calibration flow from seeded logs through adopt,
 * export and reset. Two background jobs are run directly through TestListenableWorkerBuilder: the
 * dry-run calibrate worker and the review reminder, whose posted notifications are read through
 * Robolectric's shadow NotificationManager.
 */
package com.calneno.settings

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.AppSettings
import com.calneno.data.Disclaimer
import com.calneno.data.entity.ReviewLog
import com.calneno.data.entity.Word
import com.calneno.data.memory.CardState
import com.calneno.data.memory.FsrsModel
import com.calneno.data.memory.KernelRating
import com.calneno.data.memory.KernelState
import com.calneno.data.memory.ReviewStrictness
import com.calneno.data.repository.SettingsRepository
import com.calneno.optimize.SynthLog
import com.calneno.ui.optimize.CalibrateWorker
import com.calneno.ui.settings.ReminderWorker
import com.calneno.ui.study.KernelHub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(AndroidJUnit4::class)
class SettingsJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Getters, so each use reads the current application and its container.
     */
    private val app get() = ApplicationProvider.getApplicationContext<CalneNoApp>()
    private val db get() = app.container.database

    /**
     * A new repository over the same DAO on each call, so the result reflects only the stored
     * rows.
     */
    private fun stored(): AppSettings = runBlocking { SettingsRepository(db.appSettingDao()).current() }

    private fun openSettings() {
        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** Idles the main looper between checks, so Main-dispatched writes move on. */
    private fun await(ms: Long = 10_000, cond: () -> Boolean) = rule.waitUntil(ms) { rule.waitForIdle(); cond() }

    /**
     * Substring match, so a label only needs to contain the text.
     */
    private fun awaitText(text: String, ms: Long = 10_000) =
        await(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Targets the editable node inside the container tagged `tag` and replaces its whole text, so
     * retyping a field overwrites it.
     */
    private fun type(tag: String, text: String) =
        rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag))).performScrollTo().performTextReplacement(text)

    @Test
    fun everyKindOfSettingIsStoredAndReadBack() {
        openSettings()
        tap("严格"); tap("半衰期"); tap("30 个"); tap("90 分钟"); tap("照常计时")
        for (label in listOf("交错练习", "语义交错", "答题前标信心", "允许补打卡", "减少动效")) {
            // Each switch is found by its "switch_<label>" tag and flipped once from its default.
            rule.onNodeWithTag("switch_$label").performScrollTo().performClick()
        }
        // Reduce-motion is the last toggle, so its stored value is the signal to wait for before
        // reading everything back.
        await(5_000) { stored().reduceMotion }
        // A fresh repository decodes the stored rows, as after a restart.
        val s = stored()
        assertEquals(ReviewStrictness.STRICT, s.reviewStrictness)
        assertEquals("HALF_LIFE", s.schedulingKernel)
        assertEquals(30, s.dailyWordGoal)
        assertEquals(90, s.mockTimeLimitMin)
        assertTrue(s.examPauseCountsTime)
        // Interleaving ends up off, so it started on; semantic interleaving and confidence end up
        // on.
        assertFalse(s.interleavingEnabled)
        assertTrue(s.semanticInterleaveEnabled && s.confidenceEnabled)
        assertFalse(s.makeupAllowed)
        // The exam summary text must reflect both the 90-minute limit and "照常计时".
        awaitText("定时 90 分钟，暂停也照常计时。超时未答的题进待批改队列。")
        // performScrollTo fails if no node has this disclaimer paragraph, so this checks that it
        // is shown.
        rule.onNodeWithText(Disclaimer.paragraphs[4]).performScrollTo()

        // Exams: a bad date is refused with its field error, then add, edit and remove.
        tap("添加考试")
        type("exam_name", "期末")
        // A slash date fails validation and the form stays open with the field error.
        type("exam_date", "2026/12/19")
        type("exam_subjects", "数学, 英语")
        type("exam_sprint", "0.9")
        type("exam_window", "14")
        tap("保存考试")
        rule.onNodeWithText("按 2026-12-19 这样的 yyyy-MM-dd 填").assertExists()
        type("exam_date", "2026-12-19")
        tap("保存考试")
        await(5_000) { stored().examList.isNotEmpty() }
        val exam = stored().examList.single()
        // "数学, 英语" is split into two subjects.
        assertEquals(listOf("期末", "数学", "英语"), listOf(exam.name) + exam.subjects)
        assertEquals(LocalDate.of(2026, 12, 19).toEpochDay(), exam.epochDay)
        assertEquals(0.9, exam.rSprint, 1e-9)
        assertEquals(14, exam.windowDays)
        awaitText("期末 · 2026-12-19")
        // Edit and delete buttons are tagged by list position, and 0 is the only exam.
        rule.onNodeWithTag("exam_edit_0").performScrollTo().performClick()
        type("exam_name", "期末考")
        tap("保存考试")
        await(5_000) { stored().examList.single().name == "期末考" }
        awaitText("期末考 · 2026-12-19")
        rule.onNodeWithTag("exam_delete_0").performScrollTo().performClick()
        await(5_000) { stored().examList.isEmpty() }
    }

    @Test
    fun seedCalibrateAdoptExportAndRestore() {
        openSettings()
        tap("调试：生成模拟复习记录")
        // Seeding and calibrating can take long, hence the 60 s waits.
        awaitText("已生成模拟复习记录", 60_000)
        tap("重新校准")
        awaitText("采用", 60_000)
        rule.onNodeWithText("采用").performClick()
        await(10_000) { stored().fsrsActiveParams != null }
        // Adopting records exactly one snapshot, whose params string is the adopted array joined
        // with commas.
        val snap = runBlocking { db.paramSnapshotDao().getAll() }.single()
        val adopted = stored().fsrsActiveParams!!
        assertEquals(snap.params, adopted.joinToString(","))
        awaitText("已用你的 ${snap.nTerms} 次评分校准")

        // FSRS now schedules with the adopted weights: a new card's first Good review differs.
        fun firstInterval(settings: AppSettings): Double {
            val k = KernelHub.forId("FSRS", settings)
            val st = k.review(KernelState(null, 5.0, CardState.LEARNING), 0.0, KernelRating.GOOD, null)
            return k.nextIntervalDays(st, KernelRating.GOOD, 0.9, 365.0)
        }
        // Expects the first Good review to leave stability at adopted[2], so the kernel's interval
        // matches FsrsModel computed directly from that weight.
        assertEquals(FsrsModel.nextIntervalDays(adopted, adopted[2], 0.9, 365.0), firstInterval(stored()), 1e-9)
        assertNotEquals(firstInterval(AppSettings()), firstInterval(stored()), 1e-3)

        tap("导出（贴 issue 用）")
        rule.waitForIdle()
        // Export puts the text on the clipboard, and it must end with the adopted params string.
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.endsWith(snap.params))

        tap("恢复默认参数")
        await(5_000) { stored().fsrsActiveParams == null }
        // Restoring defaults clears the active params but keeps the snapshot history.
        assertEquals(1, runBlocking { db.paramSnapshotDao().getAll() }.size)
    }

    @Test
    fun dryRunWorkerRecordsItsReportAndSettingsShowsIt() {
        // The periodic calibration job must already be enqueued exactly once under this unique
        // name.
        val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("calneno_fsrs_calibrate_periodic").get()
        assertEquals(1, works.size)
        runBlocking {
            SynthLog.seedForDebug(db.reviewLogDao())
            // Runs the worker's doWork directly on logs seeded the same way as the debug button.
            TestListenableWorkerBuilder<CalibrateWorker>(app).build().doWork()
        }
        val report = stored().lastCalibrateReport!!
        // The report doubles as the failure message when the prefix is wrong.
        assertTrue(report, report.startsWith("干跑 train "))
        // A dry run never swaps the parameters.
        assertNull(stored().fsrsActiveParams)
        assertTrue(runBlocking { db.paramSnapshotDao().getAll() }.isEmpty())
        openSettings()
        awaitText("后台干跑：$report")
    }

    @Test
    fun reminderPostsForOverdueCardsAndNoneOnceTodaysReviewIsDone() {
        // The daily reminder must already be enqueued exactly once under this unique name.
        val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("calneno_review_reminder_daily").get()
        assertEquals(1, works.size)
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        runBlocking {
            db.wordDao().insert(
                Word(text = "apple", meaning = "苹果", nextReviewAt = now - 20 * day, lastReviewAt = now - 30 * day, fsrsStability = 2.0),
            )
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val nm = shadowOf(manager)
        // Clears any earlier notifications so single() sees only what this run posts.
        manager.cancelAll()
        runBlocking { TestListenableWorkerBuilder<ReminderWorker>(app).build().doWork() }
        val posted = nm.allNotifications.single()
        assertEquals("有 1 条记忆已经过了线", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("现在回想起来会吃力，补一次能把它拉回去。", posted.extras.getString(Notification.EXTRA_TEXT))

        manager.cancelAll()
        runBlocking {
            // A review of card 1 made now, i.e. today's review, which should silence the reminder.
            db.reviewLogDao().insert(
                ReviewLog(
                    cardKind = "word", cardId = 1, ts = now, rating = 3, elapsedDays = 30.0, scheduledDays = 2.0,
                    state = 1, durationMs = 3000, origin = "study", sessionId = "s", isMakeup = 0, logSchemaVer = 2,
                ),
            )
            TestListenableWorkerBuilder<ReminderWorker>(app).build().doWork()
        }
        assertTrue(nm.allNotifications.isEmpty())
    }
}
