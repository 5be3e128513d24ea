/*
 * Runs Compose UI tests of the mistake notebook inside MainActivity under Robolectric. They cover
 * capturing a mistake from a picked photo with an occlusion rectangle and a pending quiz link.
 * They also cover the detail screen's answer reveal, redo, manual schedule and delete, and opening
 * capture from a shared image. Photos are tiny PNGs written to the cache directory with ImageIO,
 * and the photo picker is answered through Robolectric's activity shadow. Results are read from
 * the repository's unfinished mistakes, with waitDb idling the UI so view-model writes can land.
 */
package com.calneno.mistake

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.data.entity.Mistake
import com.calneno.data.entity.Question
import com.calneno.ui.mistake.OcclusionShape
import com.calneno.ui.mistake.QuizMistakeLink
import com.calneno.ui.mistake.linkedQuestionId
import com.calneno.ui.mistake.shapesFromJson
import com.calneno.ui.mistake.shapesToJson
import com.calneno.ui.nav.MistakeRoutes
import com.calneno.util.MistakeImageStore
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MistakesJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<CalneNoApp>()
    private val db = app.container.database

    private fun go(route: String) {
        rule.runOnUiThread { rule.activity.navController.navigate(route) }
        rule.waitForIdle()
    }

    private fun waitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for a database condition; idling lets the view model's main-thread work run. */
    private fun waitDb(condition: () -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); condition() }

    /**
     * Writes a blank 40×30 RGB PNG into the activity's cache directory and returns the file.
     */
    private fun png(name: String): File =
        File(rule.activity.cacheDir, name).also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }

    /**
     * Takes the current value of the unfinished-mistakes flow.
     */
    private fun all(): List<Mistake> = runBlocking { app.container.mistakeRepository.unfinished.first() }

    @Test
    fun pickedPhotoWithARectangleFromAWrongQuizAnswerIsSavedUnderItsSubject() {
        val qid = runBlocking { db.questionDao().insert(Question(stem = "1+1=?", options = "[\"1\",\"2\"]", answerIndex = 1, subject = "数学")) }
        // Offering the question first makes the next saved mistake carry a link to it, which
        // linkedQuestionId reads back from the note.
        QuizMistakeLink.offer(qid, 1)
        go(MistakeRoutes.LIST)
        waitText("错题本还是空的")
        rule.onNodeWithText("拍错题").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("从相册选").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Takes the picker request the activity started, then replies RESULT_OK with a file URI on
        // the UI thread.
        val picked = shadow.nextStartedActivityForResult
        rule.runOnUiThread { shadow.receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png("pick.png")))) }

        rule.waitUntil(5_000) { rule.onAllNodes(hasContentDescription("遮挡编辑区")).fetchSemanticsNodes().isNotEmpty() }
        // Swiping from 20%/25% to 60%/75% of the editor draws one rectangle. Its stored edges are
        // fractions of the area, so left ≈ 0.2 and bottom ≈ 0.75.
        rule.onNodeWithContentDescription("遮挡编辑区").performTouchInput {
            swipe(Offset(width * 0.2f, height * 0.25f), Offset(width * 0.6f, height * 0.75f), 300)
        }
        // Field 0 is the subject and field 1 the note.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("数学")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("进位算错")
        rule.onNodeWithText("保存错题").performScrollTo().performClick()

        // The list groups by subject and shows its count.
        waitText("数学 · 1")
        rule.onNodeWithText("进位算错").assertExists()
        rule.onNodeWithText("遮挡").assertExists()
        val m = all().single()
        assertEquals(qid, linkedQuestionId(m.note))
        assertEquals(1, m.priority)
        assertEquals(1, m.kind)
        val rect = shapesFromJson(m.extra).single() as OcclusionShape.Rect
        assertEquals(0.2, rect.left, 0.05)
        assertEquals(0.75, rect.bottom, 0.05)
        // The picked photo has been copied into the image store under the saved path.
        assertTrue(MistakeImageStore.file(app, m.imagePath!!).isFile)
    }

    @Test
    fun detailRevealsTheAnswerRedoesOverridesTheScheduleAndDeletesWithItsImage() {
        // Both questions share a concept tag, so the second is listed under the first as related.
        val qid = runBlocking {
            db.questionDao().insert(Question(stem = "光速约为？", options = "[\"3e5 km/s\",\"3e8 km/s\"]", answerIndex = 0, subject = "物理", conceptTag = "光"))
                .also { db.questionDao().insert(Question(stem = "光年是什么单位？", options = "[\"长度\"]", answerIndex = 0, subject = "物理", conceptTag = "光")) }
        }
        // Stores the photo and returns the path the mistake keeps; deleting the mistake must
        // remove this file.
        val image = MistakeImageStore.processCaptured(app, png("detail.png"))
        val id = runBlocking {
            app.container.mistakeRepository.insert(
                Mistake(subject = "物理", note = "单位记混\n[题目#$qid]", kind = 1, imagePath = image,
                    extra = shapesToJson(listOf(OcclusionShape.Rect(0.1, 0.1, 0.5, 0.5)))),
            )
        }
        go(MistakeRoutes.detail(id))
        waitText("光速约为？")
        rule.onNodeWithText("· 光年是什么单位？").assertExists()
        assertEquals(2, rule.onAllNodesWithText("点一下查看").fetchSemanticsNodes().size)
        rule.onNodeWithText("显示答案").performScrollTo().performClick()
        waitText("A. 3e5 km/s")
        rule.onNodeWithText("单位记混").assertExists()

        rule.onNodeWithText("重做对了").performScrollTo().performClick()
        // A correct redo schedules the next review in the future.
        waitDb { all().single().nextReviewAt != null }
        assertTrue(all().single().nextReviewAt!! > System.currentTimeMillis())

        // The toggle switches to a manual date. "三天后" must set it three days from now, within
        // about 15 minutes.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("三天后").performScrollTo().performClick()
        waitDb { all().single().manualDueAt != null }
        assertEquals(3.0, (all().single().manualDueAt!! - System.currentTimeMillis()) / 86_400_000.0, 0.01)

        // Delete asks for confirmation, so the confirm button is clicked next.
        rule.onNodeWithText("删除错题").performScrollTo().performClick()
        rule.onNodeWithText("删除").performClick()
        waitDb { all().isEmpty() }
        waitDb { !MistakeImageStore.file(app, image).exists() }
        // After deletion the screen leaves the detail destination.
        assertFalse(rule.activity.navController.currentDestination?.route == MistakeRoutes.DETAIL)
    }

    @Test
    fun aSharedImageOpensTheCaptureWithItsPhotoAndText() {
        // A share intent carrying both an image stream and text.
        val shared = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png("shared.png")))
            .putExtra(Intent.EXTRA_TEXT, "化学方程式配平")
        // Delivered as a new intent to the running activity, the way a share reaches an open app.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, shared) }
        waitText("收下分享的错题")
        // The capture route is opened with auto set to true.
        assertEquals(true, rule.activity.navController.currentBackStackEntry?.arguments?.getBoolean("auto"))
        rule.onNodeWithText("化学方程式配平").assertExists()
        rule.onNodeWithContentDescription("遮挡编辑区").assertExists()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("化学")
        rule.onNodeWithText("保存错题").performScrollTo().performClick()
        waitDb { all().isNotEmpty() }
        assertNotNull(all().single().imagePath)
        assertEquals("化学", all().single().subject)
    }
}
