/*
 * UI tests for bulk import. They cover pasted words and words read from a photo, pasted excerpts
 * and mistakes, a question read on the quiz page, and a word list downloaded from a catalogue
 * served by StubServer. Each test reaches the preview through visible text, imports, and checks
 * the stored rows through the DAOs. Photos are PNG files built by pngWithText. They reach the app
 * as the picker's result, delivered through Robolectric's shadow of the activity.
 */
package com.calneno.bulkimport

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.MainActivity
import com.calneno.stubs.StubServer
import com.calneno.ui.nav.BookRoutes
import com.calneno.ui.nav.DictRoutes
import com.calneno.ui.nav.MistakeRoutes
import com.calneno.ui.nav.StudyRoutes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.CRC32

/** A PNG whose tEXt chunk carries [text], as the device recognizer stand-in reads it. */
fun pngWithText(file: File, text: String): File {
    // A chunk is the four-byte body length, then the type and body, then a CRC-32 computed over
    // type plus body. ByteBuffer writes ints big-endian by default.
    fun chunk(type: String, body: ByteArray): ByteArray {
        val typed = type.toByteArray() + body
        val crc = CRC32().apply { update(typed) }.value.toInt()
        return java.nio.ByteBuffer.allocate(8 + typed.size).putInt(body.size).put(typed).putInt(crc).array()
    }
    val signature = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
    // The tEXt body is a keyword, a zero byte, then the text. An empty IEND chunk closes the file
    // after the fixed signature bytes.
    file.writeBytes(signature + chunk("tEXt", "Text".toByteArray() + 0.toByte() + text.toByteArray()) + chunk("IEND", ByteArray(0)))
    return file
}

@RunWith(AndroidJUnit4::class)
class ImportJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val container get() = ApplicationProvider.getApplicationContext<CalneNoApp>().container
    private val db get() = container.database
    private val server = StubServer()

    @After
    fun stopServer() = server.stop()

    private fun go(route: String) {
        rule.runOnUiThread { rule.activity.navController.navigate(route) }
        rule.waitForIdle()
    }

    private fun waitText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Taps 从相册识别 and answers the picker with [photo]. */
    private fun pickPhoto(photo: File) {
        rule.onNodeWithText("从相册识别").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // nextStartedActivityForResult takes the picker intent that the tap started. receiveResult
        // answers it with RESULT_OK and the photo's file URI as its data.
        val picked = shadow.nextStartedActivityForResult
        rule.runOnUiThread { shadow.receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
    }

    private fun words() = runBlocking { db.wordDao().getAll() }.map { it.text }.sorted()

    @Test
    fun pastedWordsArePreviewedTrimmedAndImported() {
        go(StudyRoutes.WORDS)
        rule.onNodeWithText("批量导入").performClick()
        waitText("批量导入单词")
        rule.onNode(hasSetTextAction()).performTextInput("apple 苹果\nbanana 香蕉\n\n42 错行\ncherry\t樱桃")
        rule.onNodeWithText("解析并预览").performClick()

        waitText("导入 3 条")
        // Rows are keyed in a scrolling list, so scrolling to a key brings an off-screen row into
        // the tree before it is checked.
        rule.onNode(hasScrollAction()).performScrollToKey("rejected_4")
        rule.onNodeWithText("第 4 行：单词只能含英文字母").assertExists()
        rule.onNode(hasScrollAction()).performScrollToKey("row_2")
        // The preview shows word and meaning joined by two spaces. Tapping this row drops banana
        // from the import, so the count falls to 2.
        rule.onNodeWithText("banana  香蕉").performClick()
        waitText("导入 2 条")
        rule.onNodeWithText("导入 2 条").performClick()

        waitText("导入完成")
        rule.onNodeWithText("已写入 2 条单词").assertExists()
        // words() sorts the texts, so the check does not depend on insertion order.
        assertEquals(listOf("apple", "cherry"), words())
        rule.onNodeWithText("查看单词").performClick()
        waitText("cherry")
        assertEquals(StudyRoutes.WORDS, rule.activity.navController.currentDestination?.route)
        rule.onNodeWithText("apple").assertExists()
    }

    @Test
    fun wordsFromAPhotoOpenThePreviewAndImport() {
        val photo = pngWithText(File(rule.activity.cacheDir, "page.png"), "kiwi 猕猴桃\ngrape 葡萄")
        go(StudyRoutes.WORDS)
        pickPhoto(photo)

        waitText("kiwi  猕猴桃")
        rule.onNodeWithText("grape  葡萄").assertExists()
        rule.onNodeWithText("导入 2 条").performClick()
        waitText("导入完成")
        assertEquals(listOf("grape", "kiwi"), words())
    }

    @Test
    fun excerptsAndMistakesArePastedFromTheShelfAndTheMistakeList() {
        // These are the shared steps for one pasted line on a list page. done is the noun used
        // both in the success text and in the 查看 button.
        fun paste(route: String, heading: String, line: String, done: String) {
            go(route)
            rule.onNodeWithText("批量导入").performClick()
            waitText(heading)
            rule.onNode(hasSetTextAction()).performTextInput(line)
            rule.onNodeWithText("解析并预览").performClick()
            waitText("导入 1 条")
            rule.onNodeWithText("导入 1 条").performClick()
            waitText("已写入 1 条$done")
            rule.onNodeWithText("查看$done").performClick()
        }
        // An excerpt line is a title in 《》, a bar, then the excerpt. The named book then appears
        // on the shelf, and its detail page shows the excerpt.
        paste(BookRoutes.SHELF, "批量导入书摘", "《围城》 | 城里的人想出去", "书摘")
        waitText("围城")
        rule.onNodeWithText("围城").performClick()
        waitText("城里的人想出去")

        paste(MistakeRoutes.LIST, "批量导入错题", "数学 | 求 1+1", "错题")
        waitText("求 1+1")
        rule.onNodeWithText("数学 · 1").assertExists()
    }

    @Test
    fun aQuestionFromAPhotoOnTheQuizPageIsImportedAsAQuestion() {
        // Bars separate the stem, three options and the answer letter, and B is stored as index 1.
        // The preview offers only one item, so the trailing word line is not imported from this
        // page.
        val photo = pngWithText(File(rule.activity.cacheDir, "quiz.png"), "月球绕地球一周约多少天 | 7 天 | 27 天 | 365 天 | B\nplanet 行星")
        go(StudyRoutes.QUIZ)
        pickPhoto(photo)

        waitText("月球绕地球一周约多少天（3 选项 · 答案 B）")
        rule.onNodeWithText("导入 1 条").performClick()
        waitText("已写入 1 条题目")
        val question = runBlocking { db.questionDao().getAll() }.single()
        assertEquals("月球绕地球一周约多少天" to 1, question.stem to question.answerIndex)
    }

    @Test
    fun aListFromTheStoreIsImportedAndMarked() {
        // start returns the server's base URL, and the catalogue setting points at it before the
        // store opens.
        val base = server.start()
        runBlocking { container.settingsRepository.update { it.copy(dictCatalogueUrl = "$base/dict/catalogue.json") } }
        go(DictRoutes.STORE)
        waitText("四级核心词")
        rule.onAllNodesWithText("下载")[0].performClick()

        waitText("导入 5 条")
        rule.onNodeWithText("abandon  v. 放弃；抛弃").assertExists()
        rule.onNodeWithText("导入 5 条").performClick()
        waitText("「四级核心词」已写入 5 条单词")
        assertEquals(5, words().size)
        assertEquals(5, runBlocking { db.wordListDao().getBySourceId("cet4-core") }!!.importedCount)

        rule.onNodeWithText("完成").performClick()
        waitText("已导入 5 词")
        assertEquals(DictRoutes.STORE, rule.activity.navController.currentDestination?.route)
        // After 完成, the navigation route is the store again, and the downloaded list now shows
        // 重新下载.
        rule.onNodeWithText("重新下载").assertExists()
    }
}
