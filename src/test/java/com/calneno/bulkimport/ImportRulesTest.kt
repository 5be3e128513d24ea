/*
 * Checks the bulk-import rules under Robolectric. It covers how parseImport turns each kind's
 * lines into items or into rejected lines with a reason. It covers how ImportViewModel excludes
 * items, submits them and writes each kind to its own table. It also covers how DictStoreViewModel
 * reports a catalogue that the network did not supply. The view models run their work on
 * viewModelScope, so tests pump the main looper through idleUntil. They then read rows back
 * through the app container's database. One view model is reused for several parse-and-submit
 * rounds, and each round waits for the DONE phase before the next parse.
 */
package com.calneno.bulkimport

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calneno.CalneNoApp
import com.calneno.data.entity.Book
import com.calneno.stubs.StubServer
import com.calneno.ui.bulkimport.ImportKind
import com.calneno.ui.bulkimport.ImportPhase
import com.calneno.ui.bulkimport.ImportViewModel
import com.calneno.ui.bulkimport.importResultOutcomeFor
import com.calneno.ui.bulkimport.parseImport
import com.calneno.ui.study.DictStorePhase
import com.calneno.ui.study.DictStoreViewModel
import com.calneno.ui.study.parseOptions
import com.calneno.util.importer.ImportItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ImportRulesTest {
    private val app = ApplicationProvider.getApplicationContext<CalneNoApp>()
    /**
     * A getter, so each use asks the container for its database again rather than keeping one
     * reference from construction.
     */
    private val db get() = app.container.database

    /** Runs the main looper until [done] holds (the view models work on viewModelScope). */
    private fun idleUntil(done: () -> Boolean) {
        // Allows five seconds. When the check fails it throws "timed out", so a phase that never
        // arrives fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idle runs whatever is queued on the main looper, and the short sleep gives work on
            // other dispatchers time to post its result.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Returns each rejected line as a pair of its 1-based source line number and its reason, which
     * keeps the assertions short.
     */
    private fun reasons(kind: ImportKind, text: String) = parseImport(kind, text).rejected.map { it.sourceLine to it.reason }

    @Test
    fun eachKindParsesItsLinesAndRejectsTheRestWithAReason() {
        val words = parseImport(ImportKind.WORD, "  apple  n. 苹果 \n\ngive up\t放弃\nbanana\n苹果 apple\n")
        assertEquals(
            listOf(ImportItem.Word("apple", "n. 苹果", 1), ImportItem.Word("give up", "放弃", 3)),
            words.items,
        )
        assertEquals(listOf(4 to "缺少释义", 5 to "单词只能含英文字母"), words.rejected.map { it.sourceLine to it.reason })
        // A rejected line keeps its text so it can be shown next to its reason.
        assertEquals("banana", words.rejected[0].text)

        val questions = parseImport(ImportKind.QUESTION, "1+1=? | 1 | 2 | 3 | b\n2+2=? | 4 | 5 | C\n | a | b | A\n3+3=? | 6 |  | A\n4+4=? | 8 | 9")
        // The answer index 1 comes from "b", and the last argument is the source line.
        assertEquals(listOf(ImportItem.Question("1+1=?", listOf("1", "2", "3"), 1, 1)), questions.items)
        assertEquals(
            listOf(2 to "答案须是 A–B 中的一个字母", 3 to "缺少题干", 4 to "选项不能为空", 5 to "需要题干、至少两个选项和答案，用 | 分隔"),
            questions.rejected.map { it.sourceLine to it.reason },
        )

        // The title brackets are stripped from the book name. Only the first "|" separates title
        // from excerpt, so "a|b" stays whole as the content.
        assertEquals(
            listOf(ImportItem.Excerpt("论语", "学而时习之", 1), ImportItem.Excerpt("活着", "a|b", 2)),
            parseImport(ImportKind.EXCERPT, "《论语》 | 学而时习之\n活着|a|b").items,
        )
        // A line with no "|" and a line with nothing after the "|" get different reasons.
        assertEquals(listOf(1 to "用 | 分开书名和摘句", 2 to "缺少摘句"), reasons(ImportKind.EXCERPT, "只有一句\n论语 |"))
        assertEquals(listOf(ImportItem.Mistake("数学", "求最值", 1)), parseImport(ImportKind.MISTAKE, "数学|求最值").items)
        assertEquals(listOf(1 to "缺少科目"), reasons(ImportKind.MISTAKE, "| 求最值"))
        // fromRoute maps a route name to its kind and falls back to WORD for an unknown name.
        assertEquals(ImportKind.QUESTION, ImportKind.fromRoute("QUESTION"))
        assertEquals(ImportKind.WORD, ImportKind.fromRoute("nonsense"))
    }

    @Test
    fun exclusionGatesSubmitAndEachKindIsWrittenToItsTable() {
        val vm = ImportViewModel(app)
        vm.parse(ImportKind.WORD, "apple 苹果\nbanana 香蕉")
        vm.toggleExcluded(1)
        vm.toggleExcluded(2)
        assertFalse(vm.state.value.canSubmit)
        var submitted = 0
        // With every item excluded this call must not run the callback. The later count of exactly
        // 1 proves it did nothing.
        vm.submit { submitted++ }
        vm.toggleExcluded(2)
        assertEquals(listOf("banana"), vm.state.value.visibleItems.map { (it as ImportItem.Word).word })
        // No outcome exists until a commit has finished.
        assertNull(importResultOutcomeFor(vm.state.value))
        // submit moves the phase to COMMITTING at once, before any database work runs, which is
        // what lets the next tap be ignored.
        vm.submit { submitted++ }
        // A second tap while committing is ignored.
        assertEquals(ImportPhase.COMMITTING, vm.state.value.phase)
        vm.submit { submitted++ }
        idleUntil { vm.state.value.phase == ImportPhase.DONE }
        assertEquals(1, submitted)
        assertEquals(listOf("banana"), runBlocking { db.wordDao().getAll() }.map { it.text })
        val outcome = importResultOutcomeFor(vm.state.value)!!
        // One item imported (banana), one excluded (apple) and none rejected.
        assertEquals(listOf(1, 1, 0), listOf(outcome.imported, outcome.excluded, outcome.rejected))
        // After DONE the same batch cannot be submitted again.
        assertFalse(vm.state.value.canSubmit)

        // Answer "B" becomes index 1. The options are stored as one serialized string that
        // parseOptions reads back.
        vm.parse(ImportKind.QUESTION, "1+1=? | 1 | 2 | B")
        vm.submit {}
        idleUntil { vm.state.value.phase == ImportPhase.DONE }
        val question = runBlocking { db.questionDao().getAll() }.single()
        assertEquals(listOf("1", "2"), parseOptions(question.options))
        assertEquals(1, question.answerIndex)

        // An excerpt joins the book of that title when there is one.
        val bookId = runBlocking { db.bookDao().insert(Book(title = "论语")) }
        vm.parse(ImportKind.EXCERPT, "论语 | 学而时习之\n活着 | 为活着本身而活着")
        vm.submit {}
        idleUntil { vm.state.value.phase == ImportPhase.DONE }
        assertEquals(listOf("学而时习之"), runBlocking { db.excerptDao().getByBook(bookId) }.map { it.content })
        // "活着" had no book, so the import created one and attached its single excerpt.
        val newBook = runBlocking { db.bookDao().getByTitle("活着") }!!
        assertEquals(1, runBlocking { db.excerptDao().getByBook(newBook.id) }.size)

        vm.parse(ImportKind.MISTAKE, "数学 | 求最值")
        vm.submit {}
        idleUntil { vm.state.value.phase == ImportPhase.DONE }
        // Id 1 assumes this is the first mistake row in the test's database.
        val mistake = runBlocking { db.mistakeDao().getById(1) }!!
        assertEquals("数学" to "求最值", mistake.subject to mistake.title)
    }

    @Test
    fun aCatalogueNotFromTheNetworkIsEmptyAndTheStoreFails() {
        val vm = DictStoreViewModel(app)
        // Unset address: nothing is called.
        assertFalse(runBlocking { vm.loadCatalogue() }.fromNetwork)

        // Starting and then stopping the stub server yields an address nobody listens on, so the
        // catalogue request fails to connect.
        val server = StubServer()
        val base = server.start()
        server.stop()
        runBlocking { app.container.settingsRepository.update { it.copy(dictCatalogueUrl = "$base/dict/catalogue.json") } }
        // The failed fetch returns an empty, non-network catalogue rather than throwing.
        val down = runBlocking { vm.loadCatalogue() }
        assertFalse(down.fromNetwork)
        assertTrue(down.books.isEmpty())

        // load drives the phase. The test waits until the phase leaves LOADING, then expects
        // FAILED with the catalogue error prefix.
        vm.load()
        idleUntil { vm.state.value.phase != DictStorePhase.LOADING }
        assertEquals(DictStorePhase.FAILED, vm.state.value.phase)
        assertTrue(vm.state.value.error!!.startsWith("词库目录加载失败"))
    }
}
