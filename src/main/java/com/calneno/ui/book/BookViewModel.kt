/*
 * Serves the book screens. Reads are Room flows, plus one shared StateFlow for the shelf. Writes
 * run in viewModelScope and call back when they finish. Excerpt review keeps a queue in memory:
 * startExcerptReview loads the due excerpts and a new session id, and gradeExcerpt removes the
 * graded excerpt at once. gradeExcerpt then reschedules the excerpt through the configured kernel
 * and stores it together with a review-log row in one transaction.
 */
package com.calneno.ui.book

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.calneno.CalneNoApp
import com.calneno.data.entity.Book
import com.calneno.data.entity.BookReview
import com.calneno.data.entity.Excerpt
import com.calneno.data.entity.ReviewLog
import com.calneno.data.memory.Confidence
import com.calneno.data.memory.ExcerptReview
import com.calneno.data.memory.ReviewGrade
import com.calneno.data.memory.toKernelRating
import com.calneno.ui.study.KernelHub
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 书架的数据入口：书、书摘、书评的读写，书摘回顾的队列与评分，每章一测的题目。
 */
class BookViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the application to be CalneNoApp. Its container supplies the database and
     * the settings repository.
     */
    private val container = (application as CalneNoApp).container
    private val database = container.database
    private val bookDao = database.bookDao()
    private val excerptDao = database.excerptDao()
    private val reviewDao = database.bookReviewDao()

    /** 书架上的全部书，最新的在前。 */
    val books: StateFlow<List<Book>> =
        bookDao.observeAll().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * These are plain Room flows, not shared ones; each call builds a new flow, which is why the
     * screens remember them per id.
     */
    fun observeBook(bookId: Long): Flow<Book?> = bookDao.observeById(bookId)
    fun observeExcerpts(bookId: Long): Flow<List<Excerpt>> = excerptDao.observeByBook(bookId)
    fun observeExcerpt(excerptId: Long): Flow<Excerpt?> = excerptDao.observeById(excerptId)
    fun observeReviews(bookId: Long): Flow<List<BookReview>> = reviewDao.observeByBook(bookId)
    fun observeReview(reviewId: Long): Flow<BookReview?> = reviewDao.observeById(reviewId)

    /** 新建（[bookId]=null）或改写一本书，写完回调 [onSaved]。 */
    fun saveBook(bookId: Long?, title: String, author: String, onSaved: () -> Unit) {
        // onSaved runs only after the DAO call returns, on viewModelScope's main dispatcher.
        // Clearing the ViewModel cancels a write that is still pending.
        viewModelScope.launch {
            // An id that no longer matches a book falls through to insert, which creates a new
            // book. saveExcerpt and saveReview behave the same way.
            val existing = bookId?.let { bookDao.getById(it) }
            if (existing == null) bookDao.insert(Book(title = title.trim(), author = author.trim()))
            else bookDao.update(existing.copy(title = title.trim(), author = author.trim()))
            onSaved()
        }
    }

    /** 新建书摘即进入复习（到期时刻为创建时刻）；改写只换正文，排期不动。 */
    fun saveExcerpt(excerptId: Long?, bookId: Long, content: String, onSaved: () -> Unit) {
        viewModelScope.launch {
            val existing = excerptId?.let { excerptDao.getById(it) }
            // A new excerpt has no stability, so kernelStateOf treats it as LEARNING on its first
            // review.
            if (existing == null) excerptDao.insert(Excerpt(bookId = bookId, content = content.trim()))
            else excerptDao.update(existing.copy(content = content.trim()))
            onSaved()
        }
    }

    /** 新建（[reviewId]=null）或改写一条书评。 */
    fun saveReview(reviewId: Long?, bookId: Long, rating: Int, content: String, onSaved: () -> Unit) {
        viewModelScope.launch {
            val existing = reviewId?.let { reviewDao.getById(it) }
            if (existing == null) {
                // Each new review gets a fresh random uuid; an edit keeps the existing one.
                reviewDao.insert(BookReview(uuid = UUID.randomUUID().toString(), bookId = bookId, rating = rating, content = content.trim()))
            } else {
                reviewDao.update(existing.copy(rating = rating, content = content.trim()))
            }
            onSaved()
        }
    }

    // -- 书摘回顾 --

    /** 本轮回顾的到期书摘（各书合在一起），评一条移出一条；null 表示还在载入。 */
    private val _reviewQueue = MutableStateFlow<List<Excerpt>?>(null)
    /**
     * null means loading, and an empty list means nothing is due in this round.
     */
    val reviewQueue: StateFlow<List<Excerpt>?> = _reviewQueue.asStateFlow()
    /**
     * Every log row written in a round carries this id. The value is replaced each time
     * startExcerptReview runs.
     */
    private var reviewSessionId = UUID.randomUUID().toString()

    /** 载入此刻到期的书摘，开始新的一轮。 */
    fun startExcerptReview() {
        // Set to null before the launch, so the screen shows loading immediately rather than the
        // previous round's leftovers.
        _reviewQueue.value = null
        viewModelScope.launch {
            reviewSessionId = UUID.randomUUID().toString()
            // Due is judged against the wall-clock time when loading finishes.
            _reviewQueue.value = excerptDao.getDue(System.currentTimeMillis())
        }
    }

    /**
     * 用当前内核给 [excerpt] 重新排期：存下稳定性、复习次数与下次复习时刻，并写一行 `excerpt`
     * 复习日志；[durationMs] 为从展示到评分的耗时。
     */
    fun gradeExcerpt(excerpt: Excerpt, grade: ReviewGrade, conf: Confidence?, durationMs: Long) {
        // The excerpt leaves the queue before the write starts, so the screen moves to the next
        // card without waiting. A second grade of the same excerpt would still launch its own
        // write.
        _reviewQueue.value = _reviewQueue.value?.filter { it.id != excerpt.id }
        viewModelScope.launch {
            val settings = container.settingsRepository.current()
            val now = System.currentTimeMillis()
            // The kernel is chosen by the id stored in settings, read fresh on every grade.
            val result = ExcerptReview.schedule(KernelHub.forId(settings.schedulingKernel, settings), excerpt, grade, conf, now)
            // rating is stored as the kernel rating's ordinal plus one, so its meaning follows
            // KernelRating's declaration order. elapsedDays counts from creation, not from the
            // last review; for example, 36 hours after creation it is 1.5. The confidence ordinal
            // also gets plus one, and stays null when no confidence was given.
            val log = ReviewLog(
                cardKind = ReviewLog.KIND_EXCERPT,
                cardId = excerpt.id,
                ts = now,
                rating = toKernelRating(grade).ordinal + 1,
                elapsedDays = (now - excerpt.createdAt).coerceAtLeast(0L) / 86_400_000.0,
                scheduledDays = result.prevScheduledDays,
                // 0 = 首次复习（新卡），2 = 复习中，与 SynthLog 相同。
                state = if (excerpt.reviewCount == 0) 0 else 2,
                durationMs = durationMs,
                origin = "excerpt_review",
                selfConf = conf?.let { it.ordinal + 1 },
                sessionId = reviewSessionId,
                isMakeup = 0,
                logSchemaVer = ReviewLog.CURRENT_SCHEMA_VER,
            )
            // One transaction keeps the excerpt's new schedule and its log row together: either
            // both are stored or neither is.
            database.withTransaction {
                excerptDao.update(
                    excerpt.copy(
                        stability = result.stability,
                        reviewCount = result.reviewCount,
                        nextReviewAt = result.nextReviewAt,
                    ),
                )
                database.reviewLogDao().insert(log)
            }
        }
    }

    // -- 每章一测 --

    /** 每章一测的题：这本书最近摘下的至多 [CHAPTER_TEST_SIZE] 条书摘，即刚读完的一章。 */
    suspend fun chapterTestExcerpts(bookId: Long): List<Excerpt> =
        excerptDao.getByBook(bookId).takeLast(CHAPTER_TEST_SIZE)

    /**
     * takeLast keeps at most the final five excerpts in getByBook's order; a book with fewer gives
     * a shorter test.
     */
    companion object {
        const val CHAPTER_TEST_SIZE = 5
    }
}
