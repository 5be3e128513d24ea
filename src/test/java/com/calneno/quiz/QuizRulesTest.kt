/*
 * Tests of the quiz rules, mostly as plain function calls. They cover how planQuestionQueue orders
 * a session by lexical or embedding similarity, how submitOutcome and MockExamUiState score an
 * exam, and how encodeExamResult serialises it. Two UI tests insert mock-exam sessions into the
 * database and open the exam tab. They check that a paused session comes back with its deadline
 * moved on by the pause, and that a running session past its deadline is submitted at once.
 */
package com.calneno.quiz

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.entity.MockSession
import com.calneno.data.entity.Question
import com.calneno.ui.study.BgeEmbeddingProvider
import com.calneno.ui.study.MockExamState
import com.calneno.ui.study.MockExamUiState
import com.calneno.ui.study.QuestionQueuePlan
import com.calneno.ui.study.QuizEmbedder
import com.calneno.ui.study.encodeExamResult
import com.calneno.ui.study.planQuestionQueue
import com.calneno.ui.study.submitOutcome
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.math.abs

@RunWith(AndroidJUnit4::class)
class QuizRulesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<CalneNoApp>()
    private val db = app.container.database

    /**
     * Options are an empty JSON array and the answer is 0, since only stems and subjects matter to
     * the planner.
     */
    private fun q(id: Long, stem: String, subject: String = "生物") =
        Question(id = id, stem = stem, options = "[]", answerIndex = 0, subject = subject)

    // q1/q2 are near duplicates (Dice 0.67 lexically), q3/q4 unrelated to them and to each other.
    private val session = listOf(
        q(1, "光合作用的产物是什么"), q(2, "光合作用的原料是什么"), q(3, "牛顿第二定律的公式"), q(4, "细胞膜的主要成分"),
    )

    /**
     * Absolute distance between the queue positions of two question ids.
     */
    private fun QuestionQueuePlan.gap(a: Long, b: Long) =
        abs(questions.indexOfFirst { it.id == a } - questions.indexOfFirst { it.id == b })

    @Test
    fun queuePlanningByLexicalOrSemanticSimilarity() = runBlocking {
        // With both flags off the input order is kept, nothing is drilled and the embed lambda is
        // not relied on.
        val plain = planQuestionQueue(session, emptyList(), interleaving = false, semanticInterleaving = false) { null }
        assertEquals(listOf(1L, 2L, 3L, 4L), plain.questions.map { it.id })
        assertTrue(plain.drillIds.isEmpty())

        // Lexical: the pair is pushed apart and, being confusable (0.40..0.75), drilled 3 apart.
        val lexical = planQuestionQueue(session, emptyList(), interleaving = true, semanticInterleaving = false) { null }
        assertEquals(setOf(1L, 2L, 3L, 4L), lexical.questions.map { it.id }.toSet())
        // In a queue of four, a gap of 3 puts the pair at the two ends.
        assertEquals(3, lexical.gap(1, 2))
        // Only the later member of the confusable pair, id 2, is marked for drilling.
        assertEquals(setOf(2L), lexical.drillIds)
        assertFalse(lexical.semantic)

        // Semantic through the real BgeEmbedder on the shipped placeholder model.
        val provider = BgeEmbeddingProvider(app)
        val a = provider.embed(session[0].stem)!!
        val b = provider.embed(session[1].stem)!!
        val c = provider.embed(session[2].stem)!!
        // A plain dot product, read here as cosine similarity.
        val cos = { x: FloatArray, y: FloatArray -> x.indices.sumOf { (x[it] * y[it]).toDouble() } }
        // The two photosynthesis stems must score above 0.6 and the physics stem below 0.3 against
        // the first one.
        assertTrue(cos(a, b) > 0.6 && cos(a, c) < 0.3)
        val semantic = planQuestionQueue(session, emptyList(), interleaving = false, semanticInterleaving = true, embed = QuizEmbedder(provider))
        assertTrue(semantic.semantic)
        // Semantic planning must at least keep the near duplicates from sitting next to each
        // other.
        assertTrue(semantic.gap(1, 2) > 1)

        // A question without a vector sends the plan back to lexical similarity.
        val fallback = planQuestionQueue(session, emptyList(), interleaving = false, semanticInterleaving = true) { s ->
            if (s == session[3].stem) null else a
        }
        assertFalse(fallback.semantic)
        // The fallback must give exactly the lexical plan, so planning is expected to be
        // deterministic.
        assertEquals(lexical.questions, fallback.questions)

        // A buffer from the pool breaks an adjacent clash when no swap is possible (10 due allow 1).
        val clash = (1L..10L).map { q(it, "光合作用的产物是什么") }
        val pool = listOf(q(99, "牛顿第二定律的公式", "物理"))
        val buffered = planQuestionQueue(clash, pool, interleaving = true, semanticInterleaving = false) { null }
        // 10 due questions plus 1 buffer gives 11.
        assertEquals(11, buffered.questions.size)
        assertTrue(buffered.questions.any { it.id == 99L })
    }

    @Test
    fun scoringLeavesUnansweredQuestionsToGrade() {
        // Selection 7 is for an id outside the exam and is ignored, and question 3 has no
        // selection so it goes to grading. Question 4 picks 9, which the existing comment below
        // covers.
        val out = submitOutcome(
            questionIds = listOf(1, 2, 3, 4),
            selections = mapOf(1L to 0, 2L to 2, 4L to 9, 7L to 0),
            answerKey = mapOf(1L to 0, 2L to 1, 3L to 2, 4L to 9),
            answerCount = 4,
        )
        assertEquals(listOf(3L), out.toGrade)
        assertEquals(setOf(1L, 2L, 4L), out.answers.keys)
        // A selection outside the option range never counts, even if it equals the key.
        assertEquals(listOf(true, false, false), listOf(1L, 2L, 4L).map { out.answers.getValue(it).correct })
        // 1 correct of 3 answered out of 4 in total.
        assertEquals(Triple(1, 3, 4), Triple(out.correctCount, out.answeredCount, out.total))
        val ui = MockExamUiState(questions = listOf(q(1, "a"), q(2, "b"), q(3, "c"), q(4, "d")), submitted = true, results = out.answers, toGrade = out.toGrade)
        // Accuracy is taken over answered questions: 1/3 shows as 33.
        assertEquals(Triple(1, 2, 33), Triple(ui.correctCount, ui.wrongCount, ui.accuracyPercent))
        // "graded" holds the answered count, 3, and "auto" is 0 for this outcome.
        assertEquals("""{"correct":1,"total":4,"graded":3,"toGrade":[3],"auto":0}""", encodeExamResult(out))

        // The blank question still gets a result entry, which is not correct and has a null
        // selection.
        val blank = MockExamState(listOf(5L), 4, mapOf(5L to 1)).submit().getValue(5L)
        assertFalse(blank.correct)
        assertNull(blank.selected)
    }

    /**
     * The session's answers JSON can only name real ids after insert, so the "Q1" placeholder is
     * replaced by the first question's id. Cursor 1 points at the second question, and the session
     * started 10 minutes ago.
     */
    private fun insertSession(state: Int, deadlineTs: Long?, pausedAt: Long? = null, answers: String = "{}"): Pair<Long, List<Long>> =
        runBlocking {
            val ids = listOf("声速约为", "光速约为").map { stem ->
                db.questionDao().insert(Question(stem = stem, options = """["甲","乙"]""", answerIndex = 0, subject = "物理"))
            }
            val json = answers.replace("Q1", ids[0].toString())
            db.mockSessionDao().insert(
                MockSession(subject = "物理", questionIds = JSONArray(ids).toString(), answers = json, cursor = 1,
                    startTs = System.currentTimeMillis() - 600_000, deadlineTs = deadlineTs, pausedAt = pausedAt, state = state),
            ) to ids
        }

    private fun openExam() {
        rule.onNodeWithText("模考").performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun waitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pausedSessionIsRestoredAndResumingShiftsTheDeadlineByThePause() {
        val now = System.currentTimeMillis()
        // Deadline 5 minutes ahead, paused since 10 minutes ago, with the first question answered.
        val deadline = now + 5 * 60_000
        val (id, _) = insertSession(MockSession.STATE_PAUSED, deadline, pausedAt = now - 10 * 60_000, answers = """{"Q1":0}""")
        openExam()
        waitText("已暂停")
        rule.onNodeWithText("已答 1 / 2 题").assertExists()
        // Shown as if resumed now: the 10 paused minutes don't count (examPauseCountsTime = false).
        assertTrue(rule.onAllNodesWithText("剩余 1", substring = true).fetchSemanticsNodes().isNotEmpty())

        // Resuming restores cursor 1, i.e. question 2 of 2.
        rule.onNodeWithText("继续").performClick()
        waitText("第 2 / 2 题 · 已答 1")
        rule.waitUntil(15_000) { rule.waitForIdle(); runBlocking { db.mockSessionDao().getById(id) }?.state == MockSession.STATE_RUN }
        val row = runBlocking { db.mockSessionDao().getById(id) }!!
        assertNull(row.pausedAt)
        // The stored deadline moves later by the 10-minute pause, within a 5 s tolerance for time
        // spent in the test.
        assertTrue(abs(row.deadlineTs!! - (deadline + 10 * 60_000)) < 5_000)
    }

    @Test
    fun runningSessionPastItsDeadlineIsSubmittedOnRestore() {
        // Deadline already 1 s past, and Q1 answered with index 1 while the key is 0.
        val (id, ids) = insertSession(MockSession.STATE_RUN, System.currentTimeMillis() - 1_000, answers = """{"Q1":1}""")
        openExam()
        waitText("时间到，已自动交卷")
        // The one answered question is wrong, so accuracy is 0%, and the unanswered second one
        // must be in toGrade.
        rule.onNodeWithText("正确率 0%").assertExists()
        rule.waitUntil(15_000) { rule.waitForIdle(); runBlocking { db.mockSessionDao().getById(id) }?.result != null }
        val result = JSONObject(runBlocking { db.mockSessionDao().getById(id) }!!.result!!)
        assertEquals(ids[1], result.getJSONArray("toGrade").getLong(0))
        assertEquals("study/exam/result", rule.activity.navController.currentDestination?.route)
    }
}
