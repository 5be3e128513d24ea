/*
 * Drives bulk import from three sources, pasted text, text recognised in an image and a downloaded
 * word-list file: each is parsed by parseImport into a plan of items and rejected lines, which
 * replaces the whole state. The preview then toggles items out by their source line number, and
 * submit writes the remaining items in one Room transaction, moving the phase from IDLE to
 * COMMITTING and then to DONE, or back to IDLE with an error. Commit inserts each item through its
 * DAO, finds or creates books for excerpts and records the word-list source. Parsing is line
 * based, and each line's require message becomes its rejection reason.
 */
package com.calneno.ui.bulkimport

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.calneno.CalneNoApp
import com.calneno.data.entity.Book
import com.calneno.data.entity.Excerpt
import com.calneno.data.entity.Mistake
import com.calneno.data.entity.Question
import com.calneno.data.entity.Word
import com.calneno.data.entity.WordList
import com.calneno.data.memory.Enrollment
import com.calneno.stubs.DeviceTextRecognizer
import com.calneno.util.importer.DictBookInfo
import com.calneno.util.importer.ImportItem
import com.calneno.util.importer.ImportPlan
import com.calneno.util.importer.RejectedLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 导入流程的状态。excluded 存被剔除条目的 sourceLine；source 非 null 时这批单词来自词库商店。
 */
data class ImportUiState(
    val kind: ImportKind = ImportKind.WORD,
    val plan: ImportPlan? = null,
    val excluded: Set<Int> = emptySet(),
    val phase: ImportPhase = ImportPhase.IDLE,
    val error: String? = null,
    val importedCount: Int = 0,
    val source: DictBookInfo? = null,
) {
    /** 未被剔除、提交时会写入的条目。 */
    val visibleItems: List<ImportItem> get() = plan?.items.orEmpty().filter { it.sourceLine !in excluded }
    /**
     * Submitting needs IDLE, so not while committing or after done, and at least one item left.
     */
    val canSubmit: Boolean get() = phase == ImportPhase.IDLE && visibleItems.isNotEmpty()
}

/** 粘贴 / 拍照 / 词库商店共用的导入流程：解析成计划、预览里增删、提交写库。 */
class ImportViewModel(application: Application) : AndroidViewModel(application) {
    private val database = (application as CalneNoApp).container.database
    private val _state = MutableStateFlow(ImportUiState())
    val state: StateFlow<ImportUiState> = _state.asStateFlow()

    /** 解析粘贴的文本，换上新的计划。 */
    fun parse(kind: ImportKind, text: String) {
        // Builds a fresh state instead of copying, so exclusions, error, phase and any word-list
        // source from an earlier run are dropped.
        _state.value = ImportUiState(kind = kind, plan = parseImport(kind, text))
    }

    /** 词库商店下载的单词文件，提交时一并记入 word_lists。 */
    fun loadDictBook(book: DictBookInfo, text: String) {
        // Kind stays at its default WORD; a non-null source makes commit record the list in
        // word_lists.
        _state.value = ImportUiState(plan = parseImport(ImportKind.WORD, text), source = book)
    }

    /** 用设备的文字识别读出图片里的文字，按 [kind] 解析；在主线程返回，调用方接着就能导航。 */
    suspend fun recognizeImage(context: Context, uri: Uri, kind: ImportKind = ImportKind.WORD) = withContext(Dispatchers.Main.immediate) {
        // Recognition runs on IO; the outer Main.immediate context makes the state update and the
        // return happen on the main thread.
        val text = withContext(Dispatchers.IO) { DeviceTextRecognizer.recognize(context, uri) }
        // A blank result still produces a state, with an empty plan and the error message.
        _state.value = ImportUiState(
            kind = kind,
            plan = parseImport(kind, text),
            error = if (text.isBlank()) "图片里没有识别到文字" else null,
        )
    }

    /**
     * Flips membership: the first call excludes the line, a second call for the same line brings
     * it back.
     */
    fun toggleExcluded(sourceLine: Int) = _state.update {
        it.copy(excluded = if (sourceLine in it.excluded) it.excluded - sourceLine else it.excluded + sourceLine)
    }

    /** 写入可见条目；写完才调 [onSubmit]，失败时留在预览并给出错误。 */
    fun submit(onSubmit: () -> Unit) {
        val current = _state.value
        // The phase is checked and set to COMMITTING before the coroutine starts, so a second tap
        // during the commit returns here.
        if (!current.canSubmit) return
        _state.value = current.copy(phase = ImportPhase.COMMITTING, error = null)
        viewModelScope.launch {
            try {
                // Writes the snapshot's visible items, so toggles made during the commit do not
                // change what is written; an exception inside rolls the whole batch back.
                val count = database.withTransaction { commit(current.visibleItems, current.source) }
                _state.update { it.copy(phase = ImportPhase.DONE, importedCount = count) }
                // onSubmit runs after DONE is set, so a result screen it opens can already build
                // an outcome.
                onSubmit()
            } catch (e: Exception) {
                // Back to IDLE with plan and exclusions kept, so the user can retry from the
                // preview.
                _state.update { it.copy(phase = ImportPhase.IDLE, error = "导入失败：${e.message}") }
            }
        }
    }

    private suspend fun commit(items: List<ImportItem>, source: DictBookInfo?): Int {
        // Inserts go one by one in plan order, and the returned count is the number of items
        // passed in, not a tally of row ids.
        for (item in items) {
            when (item) {
                is ImportItem.Word -> database.wordDao().insert(
                    Word(text = item.word, meaning = item.meaning, nextReviewAt = Enrollment.initialNextReviewAt(System.currentTimeMillis())),
                )
                is ImportItem.Question -> database.questionDao().insert(
                    Question(stem = item.stem, options = JSONArray(item.options).toString(), answerIndex = item.answerIndex, subject = ""),
                )
                is ImportItem.Excerpt -> {
                    // Reuses a book found by its title, otherwise inserts a new Book and uses the
                    // returned id.
                    val bookId = database.bookDao().getByTitle(item.book)?.id
                        ?: database.bookDao().insert(Book(title = item.book))
                    database.excerptDao().insert(Excerpt(bookId = bookId, content = item.excerpt))
                }
                is ImportItem.Mistake -> database.mistakeDao().insert(Mistake(subject = item.subject, title = item.title))
            }
        }
        // Only word-list downloads carry a source; the stored count is items.size, the same number
        // commit returns.
        if (source != null) {
            val dao = database.wordListDao()
            // IGNORE returns -1 when this list was imported before; its row then takes the new count.
            val id = dao.insert(WordList(sourceId = source.id, name = source.name)).takeIf { it != -1L }
                ?: dao.getBySourceId(source.id)!!.id
            // Importing the same source again overwrites its count with this batch's size instead
            // of adding to it.
            dao.updateImportedCount(id, items.size)
        }
        return items.size
    }
}

/**
 * A word must start with an ASCII letter and may then hold letters, apostrophes, spaces, dots and
 * hyphens, so "give up" passes while digits or Chinese characters fail.
 */
private val WORD_PATTERN = Regex("[A-Za-z][A-Za-z' .-]*")

/**
 * 把粘贴的文本按行解析；空行跳过，行号从 1 起。各类的行格式：
 * 单词「word 释义」（词组用 Tab 分隔）；题目「题干 | 选项… | 答案字母」；书摘「书名 | 摘句」；错题「科目 | 题目」。
 */
fun parseImport(kind: ImportKind, text: String): ImportPlan {
    val items = ArrayList<ImportItem>()
    val rejected = ArrayList<RejectedLine>()
    // lines() splits on \n, \r\n and \r; index + 1 is the line number shown for rejects and used
    // as the exclusion key.
    text.lines().forEachIndexed { index, raw ->
        val line = raw.trim()
        // Blank lines are skipped but still counted, so numbers match the pasted text.
        if (line.isEmpty()) return@forEachIndexed
        // 每个 require 的消息就是这一行的拒收原因
        runCatching { parseLine(kind, line, index + 1) }
            .onSuccess { items += it }
            .onFailure { rejected += RejectedLine(index + 1, line, it.message.orEmpty()) }
    }
    return ImportPlan(items, rejected)
}

private fun parseLine(kind: ImportKind, line: String, n: Int): ImportItem = when (kind) {
    ImportKind.WORD -> {
        val tab = line.indexOf('\t')
        // A tab wins: "give up\t放弃" splits at the tab and keeps the phrase whole; without one,
        // only the first whitespace run splits, so "abandon v. 放弃" gives abandon and "v. 放弃",
        // while "give up 放弃" gives give and "up 放弃".
        val parts = if (tab >= 0) listOf(line.substring(0, tab), line.substring(tab + 1)) else line.split(Regex("\\s+"), 2)
        val word = parts[0].trim()
        val meaning = parts.getOrNull(1)?.trim().orEmpty()
        require(WORD_PATTERN.matches(word)) { "单词只能含英文字母" }
        require(meaning.isNotEmpty()) { "缺少释义" }
        ImportItem.Word(word, meaning, n)
    }
    ImportKind.QUESTION -> {
        // "1+1=? | 1 | 2 | 3 | B" gives stem 1+1=?, options [1, 2, 3] and answer B; the checks
        // below run in order, so the first failing one names the reason.
        val parts = line.split('|').map { it.trim() }
        require(parts.size >= 4) { "需要题干、至少两个选项和答案，用 | 分隔" }
        val options = parts.subList(1, parts.size - 1)
        val answer = parts.last().uppercase()
        // Only a single letter counts: "b" becomes B and index 1, while an empty or multi-letter
        // answer becomes -1 and fails the range check.
        val answerIndex = if (answer.length == 1) answer[0] - 'A' else -1
        require(parts[0].isNotEmpty()) { "缺少题干" }
        require(options.none { it.isEmpty() }) { "选项不能为空" }
        // With three options the message reads A–C, and the index must lie in 0..2.
        require(answerIndex in options.indices) { "答案须是 A–${'A' + options.size - 1} 中的一个字母" }
        ImportItem.Question(parts[0], options, answerIndex, n)
    }
    // Surrounding 《》 are removed only when both are present, so 《论语》 and 论语 name the same book.
    ImportKind.EXCERPT -> splitPair(line, "书名", "摘句").let { (book, excerpt) ->
        ImportItem.Excerpt(book.removeSurrounding("《", "》"), excerpt, n)
    }
    ImportKind.MISTAKE -> splitPair(line, "科目", "题目").let { (subject, title) -> ImportItem.Mistake(subject, title, n) }
}

/** 「前 | 后」拆成两段，缺哪段就以哪段为拒收原因。 */
private fun splitPair(line: String, first: String, second: String): Pair<String, String> {
    // Splits at the first bar only, so "a | b | c" gives a and "b | c".
    val bar = line.indexOf('|')
    require(bar >= 0) { "用 | 分开${first}和$second" }
    val a = line.substring(0, bar).trim()
    val b = line.substring(bar + 1).trim()
    require(a.isNotEmpty()) { "缺少$first" }
    require(b.isNotEmpty()) { "缺少$second" }
    return a to b
}
