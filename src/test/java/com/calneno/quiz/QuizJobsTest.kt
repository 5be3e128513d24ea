/*
 * UI tests that drive MainActivity through the Compose test rule and then check the rows the app
 * wrote through the container's database. One test enters two questions on the entry form and
 * plays them as a quiz. One answers a question wrongly with the confidence prompt on and checks
 * the practice record, the review log and the hand-off to mistake capture. One runs a one-minute
 * mock exam, forces its deadline through StudyViewModel and checks the stored session result.
 */
package com.calneno.quiz

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.calneno.ui.study.StudyViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.entity.MockSession
import com.calneno.data.entity.Question
import com.calneno.data.entity.ReviewLog
import com.calneno.data.memory.Confidence
import com.calneno.ui.mistake.QuizMistakeLink
import com.calneno.ui.study.parseOptions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class QuizJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Lazy because rule.activity exists only once the rule has launched the activity. The exam
     * test calls tickMockExam on this activity-scoped instance and expects the screen to react.
     */
    private val vm by lazy { ViewModelProvider(rule.activity)[StudyViewModel::class.java] }
    private val container = ApplicationProvider.getApplicationContext<CalneNoApp>().container
    private val db = container.database

    /**
     * Scrolls first so a node further down a scrolling screen can still be clicked, then idles so
     * recomposition and navigation settle before the next lookup.
     */
    private fun open(label: String) {
        rule.onNodeWithText(label).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Polls up to 5 s for any node with exactly this text and throws on timeout, so it also acts
     * as an assertion.
     */
    private fun waitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The index counts every editable node on the screen in tree order, so createQuestion's field
     * indices depend on the form's layout.
     */
    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    /**
     * Inserts straight into the database without the UI, always with four options and answer index
     * 0 unless given. It returns the id that insert hands back.
     */
    private fun addQuestion(stem: String, subject: String, answer: Int = 0): Long = runBlocking {
        db.questionDao().insert(Question(stem = stem, options = JSONArray(listOf("甲", "乙", "丙", "丁")).toString(), answerIndex = answer, subject = subject))
    }

    /**
     * Starts from the quiz screen and fills stem (0), subject (1) and options (3 onward), skipping
     * editable node 2. It picks the answer by its letter button and saves, then waits for "刷题" as
     * the sign the form has closed.
     */
    private fun createQuestion(stem: String, options: List<String>, answerLabel: String) {
        open("录题")
        type(0, stem)
        type(1, "生物")
        options.forEachIndexed { i, option -> type(3 + i, option) }
        rule.onNodeWithText(answerLabel).performScrollTo().performClick()
        open("保存题目")
        waitText("刷题")
    }

    @Test
    fun createdQuestionsAreStoredAndPlayedInAQuiz() {
        open("刷题")
        createQuestion("细胞的能量工厂是", listOf("线粒体", "叶绿体", "核糖体", "高尔基体"), "A")
        createQuestion("植物进行光合作用的场所是", listOf("线粒体", "叶绿体", "液泡", "细胞核"), "B")

        // The subject button label carries the count, so "2 题" proves both saves landed before the
        // database is read.
        waitText("生物（2 题）")
        val stored = runBlocking { db.questionDao().getAll() }
        assertEquals(listOf("细胞的能量工厂是", "植物进行光合作用的场所是"), stored.map { it.stem })
        // Answer labels "A" and "B" are stored as indices 0 and 1.
        assertEquals(listOf(0, 1), stored.map { it.answerIndex })
        assertEquals(listOf("线粒体", "叶绿体", "液泡", "细胞核"), parseOptions(stored[1].options))

        open("生物（2 题）")
        waitText("第 1 / 2 题")
        val seen = mutableListOf<String>()
        // The quiz order need not match stored order, so each round finds the stored stem that is
        // on screen and not yet answered.
        repeat(2) { n ->
            val current = stored.first { rule.onAllNodesWithText(it.stem).fetchSemanticsNodes().isNotEmpty() && it.stem !in seen }
            seen += current.stem
            // Builds the correct option's label, e.g. answerIndex 1 gives 'A' + 1 = 'B' and "B.
            // 叶绿体".
            open("${'A' + current.answerIndex}. ${parseOptions(current.options)[current.answerIndex]}")
            waitText("回答正确")
            // The last question offers "完成" instead of "下一题".
            open(if (n == 0) "下一题" else "完成")
        }
        waitText("答对 2 / 2 题")
        assertEquals(stored.map { it.stem }.toSet(), seen.toSet())
    }

    @Test
    fun wrongAnswerRecordsPracticeAndOffersTheMistakeCapture() {
        // Answer 0 makes "A. 甲" correct, so "C. 丙" below is a wrong pick at index 2.
        val qid = addQuestion("水的化学式是", "化学", answer = 0)
        // Turning confidence on makes the "有几成把握？" prompt appear before the options can be
        // answered.
        runBlocking { container.settingsRepository.update { it.copy(confidenceEnabled = true) } }
        open("刷题")
        waitText("化学（1 题）")
        open("化学（1 题）")
        waitText("有几成把握？")
        open("很确定")
        open("C. 丙")
        waitText("回答错误，正确答案是 A")

        rule.waitForIdle()
        // The practice row is written asynchronously, so this polls with idling in between for up
        // to 15 s until exactly one row exists.
        rule.waitUntil(15_000) { rule.waitForIdle(); runBlocking { db.practiceDao().countByQuestion(qid) } == 1 }
        val record = runBlocking { db.practiceDao().observeByQuestion(qid).first() }.single()
        assertEquals(2, record.selected)
        assertFalse(record.correct)
        // "很确定" is expected to be stored as Confidence.SURE, and below as selfConf 3 with rating 1
        // for the wrong answer.
        assertEquals(Confidence.SURE.ordinal, record.confidence)
        val log = runBlocking { db.reviewLogDao().getAll() }.single { it.cardKind == ReviewLog.KIND_PRACTICE }
        assertEquals(qid, log.cardId)
        assertEquals(1, log.rating)
        assertEquals(3, log.selfConf)

        open("记入错题本")
        assertTrue(rule.activity.navController.currentDestination?.route!!.startsWith("mistake/capture"))
        // SURE and wrong: a hypercorrection, so the capture gets priority 1 for this question.
        assertEquals(qid to 1, QuizMistakeLink.take())
    }

    @Test
    fun timedExamAutoSubmitsAtTheDeadlineAndStoresTheSession() {
        // Three physics questions, all keyed to index 0, so "A. 甲" is right, "B. 乙" wrong and the
        // third stays unanswered.
        val ids = listOf(addQuestion("声速约为", "物理"), addQuestion("光速约为", "物理"), addQuestion("重力加速度约为", "物理"))
        runBlocking { container.settingsRepository.update { it.copy(mockTimeLimitMin = 1) } }
        open("模考")
        waitText("物理（3 题）")
        open("物理（3 题）")
        waitText("第 1 / 3 题 · 已答 0")
        // With a one-minute limit the clock shows 01:00 or 00:59, depending on whether a tick has
        // already passed.
        assertTrue(rule.onAllNodesWithText("剩余 01:00").fetchSemanticsNodes().isNotEmpty() ||
            rule.onAllNodesWithText("剩余 00:59").fetchSemanticsNodes().isNotEmpty())
        open("A. 甲")
        open("下一题")
        open("B. 乙")
        waitText("第 2 / 3 题 · 已答 2")

        // The running exam is persisted as the single active session, keeping question ids in
        // insertion order.
        val row = runBlocking { db.mockSessionDao().getActive() }.single()
        assertEquals(ids, JSONArray(row.questionIds).let { a -> List(a.length()) { a.getLong(it) } })
        // Rather than wait a real minute, the timer is ticked once at 1 ms past the stored
        // deadline on the UI thread.
        rule.runOnUiThread { vm.tickMockExam(row.deadlineTs!! + 1) }
        waitText("时间到，已自动交卷")
        // Accuracy is 1 correct of 2 answered, i.e. 50%, while all 3 questions are counted in the
        // total.
        rule.onNodeWithText("正确率 50%").assertExists()
        rule.onNodeWithText("共 3 题，已批改 2 题").assertExists()

        // The finished session is saved asynchronously, so this polls until its state becomes
        // STATE_DONE.
        rule.waitUntil(15_000) { rule.waitForIdle(); runBlocking { db.mockSessionDao().getById(row.id) }?.state == MockSession.STATE_DONE }
        val stored = runBlocking { db.mockSessionDao().getById(row.id) }!!
        val result = JSONObject(stored.result!!)
        assertEquals(1, result.getInt("correct"))
        assertEquals(2, result.getInt("graded"))
        // The unanswered third question is queued for grading, and auto is 1 for this deadline
        // submission.
        assertEquals(ids[2], result.getJSONArray("toGrade").getLong(0))
        assertEquals(1, result.getInt("auto"))
        assertTrue(runBlocking { db.mockSessionDao().getActive() }.isEmpty())

        // "结束" leaves the result and returns to the subject picker at route study/exam.
        open("结束")
        waitText("选一个科目开考")
        assertEquals("study/exam", rule.activity.navController.currentDestination?.route)
    }
}
