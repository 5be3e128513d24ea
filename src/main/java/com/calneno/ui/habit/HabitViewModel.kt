package com.calneno.ui.habit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calneno.CalneNoApp
import com.calneno.data.AppSettings
import com.calneno.data.entity.Habit
import com.calneno.data.repository.HabitRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/** Habits: the list, the selected habit's detail, check-ins, organizing and the CSV export. */
@OptIn(ExperimentalCoroutinesApi::class)
class HabitViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = (application as CalneNoApp).container.settingsRepository
    val repository: HabitRepository = (application as CalneNoApp).container.habitRepository

    /** Every habit, archived ones included. */
    val allHabits: StateFlow<List<Habit>> =
        repository.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The list: active habits in list order with their check-in figures. */
    val uiState: StateFlow<HabitListUiState> =
        HabitStateFlow(
            HabitSortingFlow(repository.observeAll().map { all -> all.filterNot { it.archived } })
                .flatMapLatest { habits ->
                    // combine emits nothing without sources, so no habits is one empty emission.
                    if (habits.isEmpty()) flowOf(habits to emptyMap())
                    else HabitCombinedFlow(
                        habits.map { HabitCheckInsFlow(repository.observeCheckIns(it.id), it) }.toTypedArray(),
                        habits,
                    )
                },
            this,
        ).stateIn(viewModelScope, SharingStarted.Eagerly, HabitListUiState())

    /** Each habit with today's state. */
    val habits: StateFlow<List<HabitUi>> =
        repository.observeAll().transformLatest(HabitViewModelHabitsToFlow(this))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val selectedHabitId = MutableStateFlow<Long?>(null)

    /** The habit chosen with [select]. */
    val detail: StateFlow<HabitDetailUi?> =
        selectedHabitId.transformLatest(HabitViewModelDetailFlatMap(this))
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val makeupAllowed: StateFlow<Boolean> = HabitViewModelMakeupAllowedFlow(settingsRepository.settings)
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings().makeupAllowed)

    /** The longest streak ever reached. */
    val bestStreak: StateFlow<Int> = HabitViewModelBestStreakFlow(settingsRepository.settings)
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    init {
        // A new top streak becomes the record.
        viewModelScope.launch {
            uiState.collect { state ->
                if (state.topStreak > settingsRepository.current().bestStreak) {
                    settingsRepository.update { it.copy(bestStreak = state.topStreak) }
                }
            }
        }
    }

    fun select(habitId: Long) {
        selectedHabitId.value = habitId
    }

    fun create(name: String, category: String, startDate: LocalDate) = viewModelScope.launch {
        repository.create(name.trim(), category, startDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }

    fun checkInToday(habitId: Long) = viewModelScope.launch { repository.checkIn(habitId, LocalDate.now()) }

    /** Checks in a past day afterwards; only while make-up check-ins are allowed. */
    fun makeUp(habitId: Long, date: LocalDate) = viewModelScope.launch {
        if (makeupAllowed.value) repository.checkIn(habitId, date)
    }

    fun togglePin(habit: Habit) = viewModelScope.launch {
        repository.update(habit.copy(pinnedAt = if (habit.pinnedAt == null) System.currentTimeMillis() else null))
    }

    fun setArchived(habit: Habit, archived: Boolean) = viewModelScope.launch {
        repository.update(habit.copy(archived = archived))
    }

    /** Swaps the places of two habits. */
    fun swapOrder(a: Habit, b: Habit) = viewModelScope.launch {
        repository.update(a.copy(sortOrder = b.sortOrder), b.copy(sortOrder = a.sortOrder))
    }

    /** Writes every habit and check-in to a CSV file and returns it. */
    suspend fun exportCsv(): File =
        withContext(Dispatchers.IO, HabitViewModelExportFile(this, repository.allHabits(), repository.allCheckIns()))
}
