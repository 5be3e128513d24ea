/*
 * Tests the mistake-notebook rules, mostly by calling pure functions and flow wrappers directly
 * with small hand-built mistakes. The areas covered are occlusion-shape JSON, the detail screen's
 * loading, missing and ready states, the mastery rule and FSRS redo checkpoints, a redo question's
 * concept mates, and subject grouping and filtering. Only the concept-mate test touches the real
 * application: it inserts questions through the app container's repository and reads them back
 * through a MistakeViewModel, which is why the class runs under the AndroidJUnit4 runner.
 */
package com.calneno.mistake

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.data.entity.Mistake
import com.calneno.data.entity.Question
import com.calneno.data.memory.Scheduling
import com.calneno.ui.mistake.DetailStateMapFlow
import com.calneno.ui.mistake.MistakeDetailLoading
import com.calneno.ui.mistake.MistakeDetailMissing
import com.calneno.ui.mistake.MistakeDetailReady
import com.calneno.ui.mistake.MistakeDetailState
import com.calneno.ui.mistake.MistakeHasItemsFlow
import com.calneno.ui.mistake.MistakeMastery
import com.calneno.ui.mistake.MistakeSubjectsFlow
import com.calneno.ui.mistake.MistakeViewModel
import com.calneno.ui.mistake.NormalizedPoint
import com.calneno.ui.mistake.OcclusionShape
import com.calneno.ui.mistake.SubjectGroup
import com.calneno.ui.mistake.combineAllMistakes
import com.calneno.ui.mistake.groupMistakes
import com.calneno.ui.mistake.occlusionShapes
import com.calneno.ui.mistake.redoCheckpoint
import com.calneno.ui.mistake.redoQuestionContextFlow
import com.calneno.ui.mistake.renderMistakeDetail
import com.calneno.ui.mistake.selectMistakes
import com.calneno.ui.mistake.shapesFromJson
import com.calneno.ui.mistake.shapesToJson
import com.calneno.ui.study.KernelHub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MistakesRulesTest {
    /**
     * Builds a Mistake with only id, subject and mastered set, so every other field keeps its
     * default and equality checks compare just what the test chose.
     */
    private fun m(id: Long, subject: String, mastered: Boolean = false) = Mistake(id = id, subject = subject, mastered = mastered)

    @Test
    fun occlusionJsonRoundTripsAndParsesLeniently() {
        val shapes = listOf(
            OcclusionShape.Rect(0.1, 0.2, 0.5, 0.6),
            OcclusionShape.Ellipse(0.5, 0.5, 0.2, 0.1),
            OcclusionShape.Polygon(listOf(NormalizedPoint(0.0, 0.0), NormalizedPoint(1.0, 0.0), NormalizedPoint(0.5, 1.0))),
        )
        // Serialising and parsing again must give an equal list, so every shape kind and every
        // coordinate survives the round trip unchanged.
        assertEquals(shapes, shapesFromJson(shapesToJson(shapes)))
        // occlusionShapes reads the shapes stored in extra only for kind 1; the kind 0 case below
        // carries the same extra and still yields nothing.
        assertEquals(shapes, occlusionShapes(Mistake(subject = "x", kind = 1, extra = shapesToJson(shapes))))
        assertEquals(emptyList<OcclusionShape>(), occlusionShapes(Mistake(subject = "x", kind = 0, extra = shapesToJson(shapes))))

        // Each malformed input gives an empty list instead of throwing; the input string is passed
        // as the assertion message so a failure names the input that broke.
        listOf("", "not json", "{}", "{\"shapes\":3}").forEach { assertEquals(it, emptyList<OcclusionShape>(), shapesFromJson(it)) }
        val lenient = shapesFromJson(
            """{"shapes":[7,{"t":"star"},{"t":"rect","l":0.8,"t2":1.5,"r":0.2,"b":0.4},
               {"t":"rect","l":-0.5,"t2":0,"r":0.003,"b":1},{"t":"ellipse","cx":2,"cy":0.5,"rx":3},
               {"t":"ellipse","cx":2,"cy":-1,"rx":3,"ry":0.1},{"t":"poly","pts":[{"x":0,"y":0},{"x":1,"y":1}]}]}""",
        )
        // Worked result: the number 7 and the unknown type are dropped. The rect with l 0.8, r
        // 0.2, t2 1.5 and b 0.4 comes back as Rect(0.2, 0.4, 0.8, 1.0), so the sides are ordered
        // and clamped to 0..1. The ellipse at (2, -1) with radius 3 becomes Ellipse(1.0, 0.0, 1.0,
        // 0.1). The second rect, the ellipse without ry and the two-point polygon do not appear in
        // the result.
        assertEquals(listOf(OcclusionShape.Rect(0.2, 0.4, 0.8, 1.0), OcclusionShape.Ellipse(1.0, 0.0, 1.0, 0.1)), lenient)
    }

    @Test
    fun detailRendersLoadingMissingAndReadyFromTheStatesOfItsId() = runBlocking {
        val mistake = m(5, "数学")
        // Each emission of the source flow becomes a loaded state for id 5, and a null emission
        // becomes a loaded state with no mistake.
        val states = DetailStateMapFlow(flowOf(null, mistake), 5).toList()
        assertEquals(listOf(MistakeDetailState(5, null, true), MistakeDetailState(5, mistake, true)), states)
        // A state that is loaded but has no mistake renders as missing rather than loading.
        assertEquals(MistakeDetailMissing, renderMistakeDetail(states[0], 5))
        assertEquals(MistakeDetailReady(mistake), renderMistakeDetail(states[1], 5))
        // A state for another id, or one not loaded yet, still shows loading.
        assertEquals(MistakeDetailLoading, renderMistakeDetail(states[1], 6))
        assertEquals(MistakeDetailLoading, renderMistakeDetail(MistakeDetailState(5), 5))
    }

    @Test
    fun masteryNeedsTwoPassedRedosAtLeastThreeDaysApart() {
        // A single passed redo is never enough, however large its number.
        assertFalse(MistakeMastery.isMastered(listOf(true to 9.0)))
        // The pairs are (passed, days). The failed first attempt is ignored, and the last pass, at
        // 3.0, meets the three-day gap.
        assertTrue(MistakeMastery.isMastered(listOf(false to 1.0, true to 1.0, true to 3.0)))
        // At 2.9 the second pass falls just short of three days, so the mistake is not mastered.
        assertFalse(MistakeMastery.isMastered(listOf(true to 5.0, true to 2.9)))
        assertFalse(MistakeMastery.isMastered(listOf(false to 5.0, true to 5.0)))

        // Every checkpoint below shares this kernel and scheduling, with a target recall of 0.9
        // and intervals capped at 365 days.
        val kernel = KernelHub.forId("FSRS", null)
        val scheduling = Scheduling(targetRecall = 0.9, maxIntervalDays = 365.0)
        // One day in milliseconds; the checkpoint times below are whole multiples of it.
        val day = 86_400_000L
        // The first passed redo, at day 1, schedules a review later than now and sets a positive
        // stability, but one pass cannot master the mistake.
        val first = redoCheckpoint(kernel, scheduling, Mistake(subject = "数学", createdAt = 0), true, day)
        assertFalse(first.mastered)
        assertTrue(first.nextReviewAt!! > day && first.fsrsStability!! > 0.0)
        // A second pass at day 3 is only two days after the first, so mastery is still refused.
        assertFalse(redoCheckpoint(kernel, scheduling, first, true, 3 * day).mastered)
        // At day 4 the gap reaches three days, so the second pass masters the mistake.
        val second = redoCheckpoint(kernel, scheduling, first, true, 4 * day)
        assertTrue(second.mastered)
        // A failed redo on an already mastered mistake takes mastery away again.
        assertFalse(redoCheckpoint(kernel, scheduling, second, false, 9 * day).mastered)
    }

    @Test
    fun onlyATaggedQuestionHasConceptMatesInItsRedoContext() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<CalneNoApp>()
        val questions = app.container.questionRepository
        suspend fun q(stem: String, tag: String) =
            questions.insert(Question(stem = stem, options = "[]", answerIndex = 0, subject = "物理", conceptTag = tag))
        // Only the second and fourth inserted ids share a tag; the second untagged id is
        // discarded.
        val (untagged, _, tagged, mate) = listOf(q("a", ""), q("b", ""), q("c", "浮力"), q("d", "浮力"))
        val viewModel = MistakeViewModel(app)
        // A question with an empty concept tag gets no concept mates at all.
        assertEquals(emptyList<Long>(), redoQuestionContextFlow(viewModel, untagged).first().conceptQuestions.map { it.id })
        // The context for a tagged question lists that question itself and its mate, and leaves
        // out both untagged questions.
        assertEquals(listOf(tagged, mate), redoQuestionContextFlow(viewModel, tagged).first().conceptQuestions.map { it.id })
    }

    @Test
    fun mistakesAreGroupedBySubjectAndFiltered() = runBlocking {
        val todo = listOf(m(1, "数学"), m(2, "物理"), m(3, "数学"))
        val done = listOf(m(4, "英语", mastered = true))
        assertEquals(
            listOf(SubjectGroup("数学", listOf(todo[0], todo[2])), SubjectGroup("物理", listOf(todo[1]))),
            groupMistakes(selectMistakes(todo, done, masteredOnly = false), null),
        )
        assertEquals(listOf(SubjectGroup("英语", done)), groupMistakes(selectMistakes(todo, done, masteredOnly = true), null))
        // A subject filter keeps only that subject's group; a subject with no mistakes gives an
        // empty list, not an empty group.
        assertEquals(listOf(SubjectGroup("物理", listOf(todo[1]))), groupMistakes(todo, "物理"))
        assertEquals(emptyList<SubjectGroup>(), groupMistakes(todo, "化学"))

        // Two emissions, every mistake and then none, check that the derived flows follow each new
        // list.
        val lists = flowOf(combineAllMistakes(todo, done), emptyList())
        assertEquals(listOf(listOf("数学", "物理", "英语"), emptyList()), MistakeSubjectsFlow(lists).toList())
        // The has-items flow is true exactly when the subject list is non-empty.
        assertEquals(listOf(true, false), MistakeHasItemsFlow(MistakeSubjectsFlow(lists)).toList())
    }
}
