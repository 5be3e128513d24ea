/*
 * Holds the study screens' state in StateFlows fed by Room DAOs and the settings repository, and
 * runs user actions as coroutines in viewModelScope. For card review, startCardSession builds a
 * queue; gradeCard then advances the in-memory session first and writes the word's new schedule
 * and a log row in one transaction. For the quiz, startQuiz orders questions by practice count and
 * plans a queue, and answerQuiz records one answer per question until nextQuizQuestion clears the
 * selection. Mock exams keep their UI state in _mockExam and mirror each change to a MockSession
 * row through saveMockExam, serialized by a mutex. Within this class tickMockExam runs only after
 * restore and resume; otherwise the exam clock moves only when a caller ticks it.
 */
package com.calneno.ui.study

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.calneno.CalneNoApp
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.calneno.data.AppSettings
import com.calneno.data.entity.ReviewLog
import com.calneno.data.entity.Word
import com.calneno.data.memory.Enrollment
import com.calneno.data.memory.GradePreview
import com.calneno.data.memory.ReviewGrade
import com.calneno.data.memory.Scheduling
import com.calneno.data.memory.SchedulingKernel
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import com.calneno.EmbeddingProvider
import com.calneno.data.entity.MockSession
import com.calneno.data.entity.PracticeRecord
import com.calneno.data.entity.Question
import com.calneno.data.memory.Confidence
import com.calneno.data.memory.KernelRating
import com.calneno.ui.mistake.MistakeIntake
import com.calneno.ui.mistake.QuizMistakeLink
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** JSON 配列文字列を選択肢リストへ。解析に失敗したときは空リスト。 */
fun parseOptions(optionsJson: String): List<String> =
    try {
        // optString turns non-string elements into text instead of rejecting them, so [1,2] gives
        // "1" and "2".
        val arr = JSONArray(optionsJson)
        (0 until arr.length()).map { arr.optString(it) }
    } catch (_: Exception) {
        // Any exception, including a top-level object such as {} instead of an array, yields no
        // options rather than a crash.
        emptyList()
    }

/** The study area's state: words, the card session and the home figures; questions, the quiz and the mock exam. */
class StudyViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the application to be CalneNoApp. Its container supplies the database and
     * repositories used throughout.
     */
    private val container = (application as CalneNoApp).container

    // region words, card session and home

    private val wordDao = container.database.wordDao()
    private val reviewLogDao = container.database.reviewLogDao()

    /** 全部单词，新录入的在前。 */
    val words: StateFlow<List<Word>> = wordDao.observeAll()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 当前设置：复习页读每日目标、考试与内核。 */
    val studySettings: StateFlow<AppSettings> = container.settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    /** 全科目默认的目标回忆率与间隔上限，由 [SchedulingCollector] 随设置更新。 */
    internal val _scheduling = MutableStateFlow(schedulingForSubject(null, subject = null, LocalDate.now()))
    /**
     * Read-only view of _scheduling. Its first value is built with null settings, so a default
     * Scheduling exists before settings first emit.
     */
    val scheduling: StateFlow<Scheduling> = _scheduling

    /** 首页数字，随单词、复习日志、做题记录与设置更新。 */
    val homeState: StateFlow<StudyHomeUiState> = combine(
        words,
        wordDao.observeCountByStatus("LEARNING"),
        reviewLogDao.observeTimestamps(),
        container.database.practiceDao().observeActivityTimestamps(),
        combine(wordDao.observeScheduledMemoryRows(), container.settingsRepository.settings) { rows, settings ->
            HomeRowsWithSettings()(rows, settings)
        },
    ) { all, inProgress, reviews, practice, pair -> HomeStateBuilder()(all, inProgress, reviews, practice, pair) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, StudyHomeUiState())

    /**
     * Reset to null at every startCardSession, so the UI shows loading until the new queue is
     * ready.
     */
    private val _cardSession = MutableStateFlow<CardSessionUi?>(null)
    /** 卡片复习会话；null 表示还在载入。 */
    val cardSession: StateFlow<CardSessionUi?> = _cardSession

    private val _reviewedBeforeSession = MutableStateFlow(0)
    /** 本轮开始前今天已复习的单词数（GoalCue 用）。 */
    val reviewedBeforeSession: StateFlow<Int> = _reviewedBeforeSession

    /** 一轮最多带的到期卡数。 */
    private val cardDueCap = 200
    /**
     * A new UUID for each card session, passed to CardReview.apply with every grade of that
     * session.
     */
    private var cardSessionId = ""
    /**
     * The time the current card appeared. gradeCard passes now - cardShownAt to CardReview.apply;
     * a card shown at 10 000 ms and graded at 14 500 ms gives 4 500.
     */
    private var cardShownAt = 0L

    init {
        // Keeps _scheduling in step with settings for the ViewModel's lifetime; collection ends
        // when viewModelScope is cancelled.
        viewModelScope.launch { container.settingsRepository.settings.collect(SchedulingCollector(this@StudyViewModel)) }
    }

    /** 组一轮卡片：到期词按到期时间，再补新词到每日目标。 */
    fun startCardSession() {
        // Cleared synchronously, so an old queue is not shown while the new one loads.
        _cardSession.value = null
        viewModelScope.launch {
            val settings = container.settingsRepository.current()
            val now = System.currentTimeMillis()
            // Midnight in the device zone. Word reviews logged since then are passed with
            // dailyWordGoal to CardSessionQueue.compose and kept in _reviewedBeforeSession.
            val startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val todayReviewed = reviewLogDao.countSince(ReviewLog.KIND_WORD, startOfToday)
            val queue = CardSessionQueue.compose(wordDao.getAll(), now, settings.dailyWordGoal, todayReviewed, cardDueCap)
            // A fresh session id and shown time are set before the session is published, so the
            // first grade is timed from here.
            cardSessionId = UUID.randomUUID().toString()
            cardShownAt = now
            _reviewedBeforeSession.value = todayReviewed
            _cardSession.value = CardSessionUi(queue = queue)
        }
    }

    /** 当前内核下 [word] 三档评分的预览。 */
    fun gradePreview(word: Word): GradePreview =
        CardReview.preview(word, activeKernel(), _scheduling.value, System.currentTimeMillis())

    /** 给当前卡评分：翻到下一张，存下新排期并写一行 `word` 复习日志。 */
    fun gradeCard(grade: ReviewGrade) {
        // Does nothing while the session is loading or when it has no current card.
        val session = _cardSession.value ?: return
        val word = session.current ?: return
        val now = System.currentTimeMillis()
        // The UI advances before the database write, so the next card appears without waiting.
        // Only the counter for the chosen grade grows; VAGUE adds one to vagueCount alone.
        _cardSession.value = session.copy(
            index = session.index + 1,
            knownCount = session.knownCount + if (grade == ReviewGrade.RECALL) 1 else 0,
            vagueCount = session.vagueCount + if (grade == ReviewGrade.VAGUE) 1 else 0,
            unknownCount = session.unknownCount + if (grade == ReviewGrade.FORGET) 1 else 0,
        )
        // The kernel and scheduling are read at each grade, so a settings change mid-session
        // affects later cards.
        val (updated, log) =
            CardReview.apply(word, grade, activeKernel(), _scheduling.value, now, now - cardShownAt, cardSessionId)
        // Restarts the timer for the next card at this grade.
        cardShownAt = now
        viewModelScope.launch {
            // The word update and the log insert commit or fail together.
            container.database.withTransaction {
                wordDao.update(updated)
                reviewLogDao.insert(log)
            }
        }
    }

    /** 存一个新词（例句可空），按 [Enrollment] 排第一次复习，存好后回调 [onSaved]。 */
    fun saveWord(word: String, meaning: String, example: String, onSaved: () -> Unit) {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // Fields are trimmed. An example of only spaces becomes empty and is stored as null.
            wordDao.insert(
                Word(
                    text = word.trim(),
                    meaning = meaning.trim(),
                    example = example.trim().ifEmpty { null },
                    nextReviewAt = Enrollment.initialNextReviewAt(now),
                    createdAt = now,
                ),
            )
            // Runs on the coroutine after insert returns, so the callback follows the stored word.
            onSaved()
        }
    }

    /**
     * Built from the current settings on each call, so grading follows the kernel selected at that
     * moment.
     */
    private fun activeKernel(): SchedulingKernel =
        studySettings.value.let { KernelHub.forId(it.schedulingKernel, it) }

    // endregion

    // region questions, quiz and mock exam

    /** One model instance for both quiz kinds; it loads on the first semantic plan. */
    private val embeddingProvider: EmbeddingProvider = BgeEmbeddingProvider(application)

    /** Every question, oldest first. */
    val questions: StateFlow<List<Question>> =
        container.questionRepository.all.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Stores a new question; [options] are kept as the JSON array that [parseOptions] reads. */
    fun createQuestion(stem: String, subject: String, options: List<String>, answerIndex: Int, conceptTag: String) {
        // Options are trimmed one by one and encoded as a JSON array; [" A ", "B"] becomes
        // ["A","B"].
        val question = Question(
            stem = stem.trim(),
            options = JSONArray(options.map { it.trim() }).toString(),
            answerIndex = answerIndex,
            subject = subject.trim(),
            conceptTag = conceptTag.trim(),
        )
        // The insert runs asynchronously; questions updates once the repository's flow emits.
        viewModelScope.launch { container.questionRepository.insert(question) }
    }

    private val _quiz = MutableStateFlow(QuizUiState())
    internal val quiz: StateFlow<QuizUiState> = _quiz.asStateFlow()
    /**
     * A new UUID for each quiz round, written into every practice log row of that round.
     */
    private var quizSessionId = ""

    /**
     * Starts a round of [subject] (null: every subject), least-practised questions first. A subject
     * round goes through [QuizPlan] with the other subjects as its buffer pool; the mixed round
     * through [MixedQuizPlan].
     */
    fun startQuiz(subject: String?) {
        // Shows a loading state for the chosen subject at once; it is replaced when the plan is
        // ready.
        _quiz.value = QuizUiState(subject = subject, loading = true)
        viewModelScope.launch {
            val settings = container.settingsRepository.current()
            val practiceDao = container.database.practiceDao()
            // Loads the questions of all subjects, since a subject round also needs the others as
            // its pool.
            val all = container.questionRepository.list(null)
            // Runs one count query per question. sortedBy is stable, so equal counts keep their
            // loaded order; counts 3, 0, 0 reorder A, B, C to B, C, A.
            val counts = all.associate { it.id to practiceDao.countByQuestion(it.id) }
            val ordered = all.sortedBy { counts[it.id] }
            val plan = if (subject == null) {
                MixedQuizPlan(ordered, settings, MixedQuizEmbedder(embeddingProvider))(this)
            } else {
                // partition keeps the least-practised order inside both halves.
                val (session, pool) = ordered.partition { it.subject == subject }
                QuizPlan(session, pool, settings, QuizEmbedder(embeddingProvider))(this)
            }
            // The session id changes only after planning has finished.
            quizSessionId = UUID.randomUUID().toString()
            _quiz.value = QuizUiState(
                subject = subject,
                questions = plan.questions,
                drillIds = plan.drillIds,
                semantic = plan.semantic,
                started = true,
                confidenceEnabled = settings.confidenceEnabled,
                shownAt = System.currentTimeMillis(),
            )
        }
    }

    /**
     * Holds the confidence for the current question until nextQuizQuestion clears it.
     */
    fun chooseQuizConfidence(confidence: Confidence) = _quiz.update { it.copy(confidence = confidence) }

    /**
     * Answers the current question (once): records a PracticeRecord, with the chosen confidence
     * when confidence is enabled, and a `practice` review log row.
     */
    fun answerQuiz(selected: Int) {
        val state = _quiz.value
        val question = state.current ?: return
        // A non-null selection means this question is already answered, so a second tap records
        // nothing.
        if (state.selected != null) return
        val correct = selected == question.answerIndex
        // A chosen confidence is dropped when the feature is off, so neither the record nor the
        // log carries it.
        val confidence = state.confidence.takeIf { state.confidenceEnabled }
        val now = System.currentTimeMillis()
        // Counters update before the writes, so the UI reacts at once.
        _quiz.value = state.copy(
            selected = selected,
            answeredCount = state.answeredCount + 1,
            correctCount = state.correctCount + if (correct) 1 else 0,
        )
        viewModelScope.launch {
            val practiceDao = container.database.practiceDao()
            // Reads one snapshot of the question's practice records and takes its first element as
            // the previous attempt. This runs before the new record is inserted.
            val last = practiceDao.observeByQuestion(question.id).first().firstOrNull()
            // The rating is GOOD or AGAIN as ordinal plus one. elapsedDays measures from the
            // previous attempt, or from the question's creation for a first answer: 36 hours gives
            // 1.5, and a negative gap counts as 0.
            val log = ReviewLog(
                cardKind = ReviewLog.KIND_PRACTICE,
                cardId = question.id,
                ts = now,
                rating = (if (correct) KernelRating.GOOD else KernelRating.AGAIN).ordinal + 1,
                elapsedDays = (now - (last?.at ?: question.createdAt)).coerceAtLeast(0L) / 86_400_000.0,
                scheduledDays = 0.0,
                // 0 = 首次作答，2 = 再次作答，与书摘复习相同。
                state = if (last == null) 0 else 2,
                durationMs = now - state.shownAt,
                origin = "quiz",
                selfConf = confidence?.let { it.ordinal + 1 },
                sessionId = quizSessionId,
                isMakeup = 0,
                logSchemaVer = ReviewLog.CURRENT_SCHEMA_VER,
            )
            // The practice record and its log row commit together.
            container.database.withTransaction {
                // The record stores confidence as its ordinal, while the log's selfConf stores
                // ordinal plus one.
                practiceDao.insert(
                    PracticeRecord(
                        uuid = UUID.randomUUID().toString(),
                        questionId = question.id,
                        selected = selected,
                        correct = correct,
                        at = now,
                        confidence = confidence?.ordinal,
                    ),
                )
                container.database.reviewLogDao().insert(log)
            }
        }
    }

    /**
     * Clearing selected lets answerQuiz accept the next question; clearing confidence and
     * resetting shownAt start it fresh.
     */
    fun nextQuizQuestion() = _quiz.update {
        it.copy(index = it.index + 1, selected = null, confidence = null, shownAt = System.currentTimeMillis())
    }

    /** Links the current question to the mistake capture opened next, ranked by the chosen confidence. */
    fun offerQuizMistake() {
        val state = _quiz.value
        val question = state.current ?: return
        // Without a chosen confidence, FAIR sets the priority.
        QuizMistakeLink.offer(question.id, MistakeIntake.priorityFor(state.confidence ?: Confidence.FAIR, false))
    }

    fun endQuiz() {
        // Records already written stay in the database.
        _quiz.value = QuizUiState()
    }

    private val _mockExam = MutableStateFlow(MockExamUiState())
    internal val mockExam: StateFlow<MockExamUiState> = _mockExam.asStateFlow()
    /**
     * Serializes the read-then-update of the session row in saveMockExam, so two quick saves
     * cannot interleave and overwrite each other's fields.
     */
    private val mockSaveLock = Mutex()

    /** Shows the newest unfinished (running or paused) session of the database, unless one is shown. */
    fun restoreMockExam() {
        // An exam already shown takes precedence over a stored one. The check repeats after the
        // database reads in case an exam started meanwhile.
        if (_mockExam.value.started) return
        viewModelScope.launch {
            // Takes the first row from getActive whose phase is RUN or PAUSED; with no such row
            // the state is left untouched.
            val row = container.database.mockSessionDao().getActive()
                .firstOrNull { decodePhase(it.state) == MockPhase.RUN || decodePhase(it.state) == MockPhase.PAUSED }
                ?: return@launch
            val ids = decodeQuestionIds(row.questionIds)
            // getByIds may return fewer rows than ids. The mapNotNull below drops ids with no
            // question and keeps the stored order.
            val byId = container.questionRepository.getByIds(ids).associateBy { it.id }
            val pauseCountsTime = container.settingsRepository.current().examPauseCountsTime
            if (_mockExam.value.started) return@launch
            val now = System.currentTimeMillis()
            // A paused row gets its pause anchor from pausedAnchorForRestore, using the stored
            // pausedAt and now.
            val paused = decodePhase(row.state) == MockPhase.PAUSED
            _mockExam.value = MockExamUiState(
                subject = row.subject,
                questions = ids.mapNotNull { byId[it] },
                answers = decodeAnswers(row.answers),
                index = row.cursor,
                sessionId = row.id,
                examName = row.examName,
                deadlineTs = row.deadlineTs,
                paused = paused,
                nowTs = now,
                pausedAtTs = if (paused) pausedAnchorForRestore(row.pausedAt, now) else null,
                pauseCountsTime = pauseCountsTime,
            )
            // Ticking right away submits a running exam whose deadline passed while it was not
            // shown.
            tickMockExam(now)
        }
    }

    /** Starts a timed exam over every question of [subject], limited by the setting mockTimeLimitMin (0: no limit). */
    fun startMockExam(subject: String) {
        viewModelScope.launch {
            val questions = container.questionRepository.list(subject)
            // A subject with no questions starts nothing, and the shown state stays as it was.
            if (questions.isEmpty()) return@launch
            val settings = container.settingsRepository.current()
            val now = System.currentTimeMillis()
            // A limit of 0 or less sets no deadline; 90 minutes started at t gives t + 5 400 000
            // ms.
            val deadline = settings.mockTimeLimitMin.takeIf { it > 0 }?.let { now + it * 60_000L }
            // The row is inserted first, so the UI state carries its id, which saveMockExam needs
            // for later writes.
            val id = container.database.mockSessionDao().insert(
                MockSession(
                    subject = subject,
                    questionIds = encodeQuestionIds(questions.map { it.id }),
                    startTs = now,
                    deadlineTs = deadline,
                    limitMin = settings.mockTimeLimitMin,
                    state = encodePhase(MockPhase.RUN),
                ),
            )
            _mockExam.value = MockExamUiState(
                subject = subject,
                questions = questions,
                sessionId = id,
                deadlineTs = deadline,
                nowTs = now,
                pauseCountsTime = settings.examPauseCountsTime,
            )
        }
    }

    fun answerMockQuestion(selected: Int) {
        val state = _mockExam.value
        val question = state.current ?: return
        // Answers are refused after submission or while paused. A later answer to the same
        // question replaces the earlier one in the map.
        if (state.submitted || state.paused) return
        saveMockExam(state.copy(answers = state.answers + (question.id to selected)), MockPhase.RUN)
    }

    fun moveMockQuestion(index: Int) {
        val state = _mockExam.value
        // Navigation is allowed while paused and keeps the stored phase PAUSED; indices outside
        // the question list are ignored.
        if (state.submitted || index !in state.questions.indices) return
        saveMockExam(state.copy(index = index), if (state.paused) MockPhase.PAUSED else MockPhase.RUN)
    }

    fun pauseMockExam() {
        val state = _mockExam.value
        if (!state.started || state.submitted || state.paused) return
        val now = System.currentTimeMillis()
        // The pause moment is kept so resumeMockExam can shift the deadline from it.
        saveMockExam(state.copy(paused = true, pausedAtTs = now, nowTs = now), MockPhase.PAUSED)
    }

    /** Resumes; the deadline follows [deadlineAfterResume] with the setting examPauseCountsTime. */
    fun resumeMockExam() {
        val state = _mockExam.value
        if (!state.paused || state.submitted) return
        val now = System.currentTimeMillis()
        // Without a stored pause time, now is used, so the pause counts as zero length.
        val deadline = deadlineAfterResume(now, state.pausedAtTs ?: now, state.deadlineTs, state.pauseCountsTime)
        saveMockExam(state.copy(paused = false, pausedAtTs = null, deadlineTs = deadline, nowTs = now), MockPhase.RUN)
        // Ticks at once, so a deadline already passed on resume submits immediately.
        tickMockExam(now)
    }

    /** Moves the exam clock to [nowTs]; a running exam past its deadline is submitted automatically. */
    fun tickMockExam(nowTs: Long) {
        val state = _mockExam.value
        if (!state.started || state.submitted) return
        // The clock advances even while paused, but only a running exam past its deadline is
        // submitted.
        _mockExam.value = state.copy(nowTs = nowTs)
        if (!state.paused && isExpired(nowTs, state.deadlineTs)) submitMockExam(auto = true)
    }

    /** Scores the exam ([submitOutcome]; unanswered questions go to grading) and stores the result. */
    fun submitMockExam(auto: Boolean = false) {
        val state = _mockExam.value
        if (!state.started || state.submitted) return
        // The last argument is the largest option count among the questions; options of 3, 4 and 4
        // entries give 4.
        val out = submitOutcome(
            state.questions.map { it.id },
            state.answers,
            state.questions.associate { it.id to it.answerIndex },
            state.questions.maxOf { parseOptions(it.options).size },
        )
        // Pause fields are cleared, so the shown state is no longer paused once submitted.
        val done = state.copy(
            submitted = true,
            results = out.answers,
            toGrade = out.toGrade,
            autoSubmitted = auto,
            paused = false,
            pausedAtTs = null,
        )
        // Only this path writes a result; every other save passes null.
        saveMockExam(done, MockPhase.DONE, encodeExamResult(out, auto))
    }

    /** Clears the shown exam (the stored session stays). */
    fun resetMockExam() {
        _mockExam.value = MockExamUiState()
    }

    /** Shows [state] and writes it to its session row, in call order. */
    private fun saveMockExam(state: MockExamUiState, phase: MockPhase, result: String? = null) {
        // The UI updates synchronously, before the row write, so a state without a session id is
        // only shown and never stored.
        _mockExam.value = state
        val id = state.sessionId ?: return
        viewModelScope.launch {
            mockSaveLock.withLock {
                val dao = container.database.mockSessionDao()
                // A missing row skips the write.
                val row = dao.getById(id) ?: return@withLock
                // Each save overwrites answers, cursor, phase, pause time, deadline and result
                // from the given state.
                dao.update(
                    row.copy(
                        answers = encodeAnswers(state.answers),
                        cursor = state.index,
                        state = encodePhase(phase),
                        pausedAt = state.pausedAtTs,
                        deadlineTs = state.deadlineTs,
                        result = result,
                    ),
                )
            }
        }
    }

    // endregion
}
