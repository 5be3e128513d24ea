package com.calneno.ui.mistake

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calneno.CalneNoApp
import com.calneno.data.entity.Mistake
import com.calneno.data.memory.Confidence
import com.calneno.data.memory.MemoryScheduler
import com.calneno.ui.study.KernelHub
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val DAY_MS = 86_400_000L

/** The mistake notebook: the list, the capture and the detail share this view model. */
@OptIn(ExperimentalCoroutinesApi::class)
class MistakeViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as CalneNoApp).container
    val repository = container.mistakeRepository
    val questionRepository = container.questionRepository
    private val settingsRepository = container.settingsRepository

    /** The subject shown, or null for every subject. */
    val subjectFilter = MutableStateFlow<String?>(null)
    /** False lists the unfinished mistakes, true the mastered ones. */
    val masteredOnly = MutableStateFlow(false)

    private val allMistakes = combine(repository.unfinished, repository.mastered, ::combineAllMistakes)
    val subjects: StateFlow<List<String>> =
        MistakeSubjectsFlow(allMistakes).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /** Null until the first load, so the empty state never flashes. */
    val hasItems: StateFlow<Boolean?> =
        MistakeHasItemsFlow(MistakeSubjectsFlow(allMistakes)).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val groups: StateFlow<List<SubjectGroup>> =
        combine(repository.unfinished, repository.mastered, subjectFilter, masteredOnly) { todo, done, filter, mastered ->
            groupMistakes(selectMistakes(todo, done, mastered), filter)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val selectedId = MutableStateFlow<Long?>(null)
    val detailState: StateFlow<MistakeDetailState> =
        selectedId.flatMapLatest { id -> flow { emitDetailStates(this@MistakeViewModel, this, id) } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MistakeDetailState())
    val redoContext: StateFlow<RedoQuestionContext> =
        detailState.transformLatest { MistakeRedoContextTransform(this@MistakeViewModel).invoke(this, it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RedoQuestionContext())

    /** Points the detail flows at [id]. */
    fun select(id: Long) {
        selectedId.value = id
    }

    /**
     * Stores [photo] as a managed image (when it still exists) and a new mistake, then calls
     * [onSaved]. A pending quiz link is written into the note and gives the priority.
     */
    internal fun saveCapture(
        photo: File?,
        subject: String,
        note: String,
        columns: OcclusionColumns,
        confidence: Confidence,
        onSaved: () -> Unit,
    ) = viewModelScope.launch {
        val link = QuizMistakeLink.take()
        val imagePath = withContext(Dispatchers.IO) {
            if (capturedFileExists(photo)) processCapturedPhoto(this@MistakeViewModel, photo!!) else null
        }
        repository.insert(
            Mistake(
                subject = subject.trim(),
                note = link?.let { withQuestionLink(note, it.first) } ?: note,
                kind = columns.kind,
                extra = columns.extra,
                imagePath = imagePath,
                priority = link?.second ?: MistakeIntake.priorityFor(confidence, false),
            ),
        )
        onSaved()
    }

    /** Records one redo of [mistake]; the active kernel schedules its next review. */
    fun redo(mistake: Mistake, passed: Boolean) = viewModelScope.launch {
        val settings = settingsRepository.current()
        val kernel = KernelHub.forId(settings.schedulingKernel, settings)
        val scheduling =
            MemoryScheduler.forSubject(settings.reviewStrictness, settings.examList, mistake.subject, LocalDate.now())
        repository.update(redoCheckpoint(kernel, scheduling, mistake, passed, System.currentTimeMillis()))
    }

    /** Overrides the next review to [days] from now; null returns to the system schedule. */
    fun overrideSchedule(mistake: Mistake, days: Int?) = viewModelScope.launch {
        repository.update(mistake.copy(manualDueAt = days?.let { System.currentTimeMillis() + it * DAY_MS }))
    }

    /** Deletes [mistake] and its managed image. */
    fun delete(mistake: Mistake) = viewModelScope.launch {
        repository.delete(mistake)
        mistake.imagePath?.let { withContext(Dispatchers.IO) { deleteMistakeImage(this@MistakeViewModel, it) } }
    }
}

internal fun renderMistakeDetail(state: MistakeDetailState, mistakeId: Long): MistakeDetailRender = when {
    // A stale id or a state not loaded yet shows loading, never missing.
    state.id != mistakeId || !state.loaded -> MistakeDetailLoading
    state.mistake == null -> MistakeDetailMissing
    else -> MistakeDetailReady(state.mistake)
}
