/*
 * Drives the study flows end to end through MainActivity: adding a word with the entry form,
 * grading a due word in a session, and the home screen's figures and tomorrow's forecast. Each
 * test seeds or reads the app database directly inside runBlocking, then checks both the stored
 * rows and the visible text. waitFor idles the main looper on each poll so posted view-model work
 * can finish. open scrolls to a label before clicking it, because the target may start off screen.
 */
package com.calneno.study

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.entity.ReviewLog
import com.calneno.data.entity.Word
import com.calneno.data.memory.CardState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
class StudyJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val db get() = ApplicationProvider.getApplicationContext<CalneNoApp>().container.database
    private val day = TimeUnit.DAYS.toMillis(1)
    private val hour = TimeUnit.HOURS.toMillis(1)

    /** Idles the main looper on every poll, so the view model's main-thread continuations run. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); condition() }

    private fun waitText(text: String, substring: Boolean = false) =
        waitFor { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun open(label: String) {
        rule.onNodeWithText(label).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Builds a word review log with a fixed rating of 3, used only for its timestamp in the home
     * test.
     */
    private fun log(cardId: Long, ts: Long) = ReviewLog(
        cardKind = ReviewLog.KIND_WORD, cardId = cardId, ts = ts, rating = 3, elapsedDays = 1.0, scheduledDays = 1.0,
        state = 2, durationMs = 1000L, origin = "test", sessionId = "t", isMakeup = 0, logSchemaVer = ReviewLog.CURRENT_SCHEMA_VER,
    )

    @Test
    fun addedWordIsStoredAndListedInTheLibrary() {
        open("录入")
        // The entry form's text fields are taken in screen order: word first, then meaning.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("abandon")
        fields[1].performTextInput("放弃")
        rule.onNodeWithText("保存单词").performScrollTo().performClick()
        // Saving runs asynchronously, so the test polls the database until the row appears.
        waitFor { runBlocking { db.wordDao().getAll() }.isNotEmpty() }
        val word = runBlocking { db.wordDao().getAll() }.single()
        assertEquals("放弃", word.meaning)
        // The example field was left empty, so no example is stored.
        assertNull(word.example)
        assertEquals("NEW", word.status)
        // Enrollment: a new word first falls due one day after it is saved.
        assertEquals(word.createdAt + day, word.nextReviewAt)
        // After saving, the app goes back to the study home route.
        waitFor { rule.activity.navController.currentDestination?.route == "study/home" }

        open("单词")
        waitText("abandon")
        rule.onNodeWithText("共 1 个").assertExists()
        rule.onNodeWithText("新词").assertExists()
    }

    @Test
    fun reviewingADueWordReschedulesItAndWritesAReviewLog() {
        // The word fell due an hour ago and was last reviewed three days ago.
        val now = System.currentTimeMillis()
        val id = runBlocking {
            db.wordDao().insert(
                Word(
                    text = "ephemeral", meaning = "短暂的", status = "LEARNING", nextReviewAt = now - hour,
                    lastReviewAt = now - 3 * day, createdAt = now - 10 * day, totalReviews = 2, fsrsStability = 3.0,
                    difficulty = 5.0, fsrsState = CardState.REVIEW,
                ),
            )
        }
        open("单词")
        waitText("开始学习（1 个）")
        // The start button's count shows the one due word.
        rule.onNodeWithText("开始学习（1 个）").performClick()
        waitText("ephemeral")
        // The card flips to its meaning before it can be graded.
        rule.onNodeWithText("短暂的").assertDoesNotExist()
        rule.onNodeWithText("ephemeral").performClick()
        waitText("短暂的")
        rule.onNodeWithText("这条记忆还会留多久").assertExists()
        // Grading with 认识 writes rating 3.
        open("认识")
        waitFor { runBlocking { db.reviewLogDao().getAll() }.isNotEmpty() }

        val log = runBlocking { db.reviewLogDao().getAll() }.single()
        assertEquals(ReviewLog.KIND_WORD, log.cardKind)
        assertEquals(id, log.cardId)
        assertEquals(3, log.rating)
        // The logged scheduled interval is due time minus last review: (now - 1h) - (now - 3d) = 2
        // days 23 hours, about 2.958 days.
        assertEquals((2 * day + 23 * hour).toDouble() / day, log.scheduledDays, 1e-6)
        assertEquals(ReviewLog.CURRENT_SCHEMA_VER, log.logSchemaVer)
        val word = runBlocking { db.wordDao().getById(id) }!!
        // The review count goes from 2 to 3, the last-review time matches the log, and stability
        // grows past its earlier 3.0.
        assertEquals(3, word.totalReviews)
        assertEquals(log.ts, word.lastReviewAt)
        assertTrue(word.nextReviewAt > log.ts + day)
        assertTrue(word.fsrsStability!! > 3.0)
        waitText("本轮完成")
        rule.onNodeWithText("共 1 词 · 认识 1 · 模糊 0 · 不认识 0").assertExists()
    }

    @Test
    fun homeShowsTheFiguresAndTomorrowsForecast() {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // Word "a" falls due at tomorrow's local noon, the only word inside tomorrow's forecast
        // window.
        val tomorrowNoon = LocalDate.now(zone).plusDays(1).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
        runBlocking {
            val dao = db.wordDao()
            val mastered = dao.insert(
                Word(
                    text = "a", meaning = "1", status = "MASTERED", nextReviewAt = tomorrowNoon, lastReviewAt = now - 30 * day,
                    createdAt = now - 40 * day, totalReviews = 5, fsrsStability = 40.0, fsrsState = CardState.REVIEW,
                ),
            )
            dao.insert(Word(text = "b", meaning = "2", status = "LEARNING", nextReviewAt = now - hour, createdAt = now - 2 * day, totalReviews = 1))
            dao.insert(Word(text = "c", meaning = "3", createdAt = now - day))
            // Reviews now and one day ago give a streak of 2 and one answer today.
            db.reviewLogDao().insert(log(mastered, now))
            db.reviewLogDao().insert(log(mastered, now - day))
        }
        // Matches a number node that has a sibling showing the label, so equal numbers under
        // different labels are told apart.
        fun figure(value: String, label: String) =
            waitFor { rule.onAllNodes(hasText(value) and hasAnySibling(hasText(label))).fetchSemanticsNodes().isNotEmpty() }
        figure("1", "待复习")
        figure("3", "总词数")
        figure("1", "已掌握")
        figure("1", "学习中")
        figure("2", "连续天数")
        figure("1", "今日作答")
        // Only the start of the line is checked, since the predicted recall figure depends on the
        // current time.
        waitText("明天预计复习 1 词 · 到时候大约还记得", substring = true)
        open("单词")
        waitText("单词库")
    }
}
