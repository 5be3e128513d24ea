/*
 * UI tests for books, run against MainActivity with the app's real container and database. Each
 * test navigates by route, drives screens through visible text and then reads the rows back
 * through the DAOs. waitText polls for up to five seconds, so checks made after a save wait for
 * the screen to update. addBook seeds a book with excerpts at given due times, which lets the
 * review tests begin with excerpts that are already due.
 */
package com.calneno.book

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.entity.Book
import com.calneno.data.entity.Excerpt
import com.calneno.data.entity.ReviewLog
import com.calneno.data.memory.Hypercorrection
import com.calneno.ui.nav.BookRoutes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
class BooksJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val container get() = ApplicationProvider.getApplicationContext<CalneNoApp>().container
    private val db get() = container.database

    private fun go(route: String) {
        rule.runOnUiThread { rule.activity.navController.navigate(route) }
        rule.waitForIdle()
    }

    private fun waitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun logs() = runBlocking { db.reviewLogDao().getAll() }

    /**
     * The index counts all nodes with a set-text action on screen at that moment. On the new-book
     * form, 0 is the title and 1 is the field whose value is later read back as the author.
     */
    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    private fun addBook(title: String, vararg excerpts: Pair<String, Long>): Long = runBlocking {
        val bookId = db.bookDao().insert(Book(title = title))
        excerpts.forEach { (content, dueAt) ->
            db.excerptDao().insert(Excerpt(bookId = bookId, content = content, createdAt = dueAt - 86_400_000L, nextReviewAt = dueAt))
        }
        bookId
    }

    @Test
    fun createBookThenAddExcerptAndReviewShowsThemOnDetail() {
        go(BookRoutes.SHELF)
        rule.onNodeWithText("添加新书").performClick()
        rule.waitForIdle()
        type(0, "活着")
        type(1, "余华")
        rule.onNodeWithText("保存").performClick()
        waitText("共 1 本")
        rule.onNodeWithText("活着").performClick()
        waitText("添加书摘")

        rule.onNodeWithText("添加书摘").performClick()
        rule.waitForIdle()
        type(0, "人是为活着本身而活着的")
        rule.onNodeWithText("保存书摘").performClick()
        waitText("书摘（1）")
        rule.onNodeWithText("人是为活着本身而活着的").assertExists()

        rule.onNodeWithText("写书评").performClick()
        rule.waitForIdle()
        rule.onNodeWithContentDescription("4 星").performClick()
        type(0, "平静而有力量")
        rule.onNodeWithText("保存书评").performClick()
        waitText("书评（1）")
        rule.onNodeWithText("平静而有力量").assertExists()
        // A rating of 4 is shown as four filled stars and one hollow star.
        rule.onNodeWithText("★★★★☆").assertExists()

        val book = runBlocking { db.bookDao().getByTitle("活着") }!!
        assertEquals("余华", book.author)
        val excerpt = runBlocking { db.excerptDao().getByBook(book.id) }.single()
        // A new excerpt is due at once, so it enters the excerpt review.
        assertEquals(listOf(excerpt.id), runBlocking { db.excerptDao().getDue(System.currentTimeMillis()) }.map { it.id })
        // observeByBook is a flow; first() takes its current list, which must hold exactly one
        // review, with rating 4.
        assertEquals(4, runBlocking { db.bookReviewDao().observeByBook(book.id).first() }.single().rating)
    }

    @Test
    fun excerptReviewReschedulesEachGradedExcerptAndLogsIt() {
        // Enables confidence in settings before the review opens. The test then taps a confidence
        // choice and expects selfConf 3 in the first log.
        runBlocking { container.settingsRepository.update { it.copy(confidenceEnabled = true) } }
        val now = System.currentTimeMillis()
        // Two excerpts are due one and two hours ago; the one due earlier is shown first, as the
        // waits below expect.
        val bookId = addBook("沉思录", "你有力量掌控你的心智" to now - 7_200_000L, "做好眼前的事" to now - 3_600_000L)
        // This other book's excerpt is due in a day, and the count of 2 shows that it is left out.
        addBook("明日之书", "尚未到期的书摘" to now + 86_400_000L)
        go(BookRoutes.detail(bookId))
        rule.onNodeWithText("书摘回顾").performClick()
        waitText("你有力量掌控你的心智")
        rule.onNodeWithText("剩 2 条").assertExists()

        // Sure but forgotten: the hypercorrection retest brings it back within 10 minutes.
        rule.onNodeWithText("很确定").performClick()
        rule.onNodeWithText("忘了").performClick()
        waitText("做好眼前的事")
        // waitUntil re-runs the block, and idling inside it lets the grading's database write
        // finish before the log count is read.
        rule.waitUntil(5_000) { rule.waitForIdle(); logs().size == 1 }
        rule.onNodeWithText("记得").performClick()
        waitText("今天的书摘都回顾完了")

        rule.waitUntil(5_000) { rule.waitForIdle(); logs().size == 2 }
        val (forgot, recalled) = runBlocking { db.excerptDao().getByBook(bookId) }
        assertEquals(1, forgot.reviewCount)
        assertTrue(forgot.nextReviewAt <= System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(Hypercorrection.RETEST_DELAY_MINUTES))
        assertEquals(1, recalled.reviewCount)
        assertTrue(recalled.stability!! > 0.0)
        assertTrue(recalled.nextReviewAt > forgot.nextReviewAt)

        val logs = logs().sortedBy { it.ts }
        assertEquals(listOf(ReviewLog.KIND_EXCERPT), logs.map { it.cardKind }.distinct())
        assertEquals(listOf(forgot.id, recalled.id), logs.map { it.cardId })
        // The first log has selfConf 3 from the sure tap; the second is graded without a
        // confidence choice and stores null. The recall rating is higher than the forget rating.
        assertEquals(listOf(3, null), logs.map { it.selfConf })
        assertTrue(logs[1].rating > logs[0].rating)
    }

    @Test
    fun chapterTestAsksTheLatestExcerptsAndShowsTheScore() {
        val now = System.currentTimeMillis()
        // The due times differ by one millisecond, which gives the two excerpts a fixed order.
        // Each prompt shows the first five characters of the excerpt followed by an ellipsis.
        val bookId = addBook("论语", "学而时习之不亦说乎" to now, "温故而知新可以为师矣" to now + 1)
        go(BookRoutes.detail(bookId))
        rule.onNodeWithText("每章一测").performClick()
        waitText("学而时习之……")
        rule.onNodeWithText("第 1 / 2 题").assertExists()
        rule.onNodeWithText("翻开原文").performClick()
        rule.onNodeWithText("学而时习之不亦说乎").assertExists()
        rule.onNodeWithText("记住了").performClick()
        waitText("温故而知新……")
        rule.onNodeWithText("翻开原文").performClick()
        rule.onNodeWithText("没记住").performClick()
        // One excerpt remembered and one not gives the score 1 / 2.
        waitText("1 / 2")
        rule.onNodeWithText("本章得分").assertExists()
    }
}
