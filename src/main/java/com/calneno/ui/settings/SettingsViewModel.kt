package com.calneno.ui.settings

import android.app.Application
import android.text.format.Formatter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calneno.CalneNoApp
import com.calneno.data.AppSettings
import com.calneno.data.memory.ExamEntry
import com.calneno.data.memory.ReviewStrictness
import com.calneno.optimize.ParamSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 设置页：读写 [AppSettings]，并为校准卡备好评分数与参数快照。每项改动立刻存库。 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val container = (application as CalneNoApp).container
    private val repo = container.settingsRepository

    val settings: StateFlow<AppSettings> = repo.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    private val _ratingCount = MutableStateFlow(0)
    /** Review-log rows, the ratings a calibration can use. */
    val ratingCount: StateFlow<Int> = _ratingCount.asStateFlow()

    private val _snapshots = MutableStateFlow<List<ParamSnapshot>>(emptyList())
    /** Newest first, as CalibrationCard reads them (the DAO returns oldest first). */
    val snapshots: StateFlow<List<ParamSnapshot>> = _snapshots.asStateFlow()

    /** Reloads the rating count and the snapshots after a seed, adopt or restore. */
    suspend fun refreshCalibrationData() {
        _ratingCount.value = container.reviewLogRepository.getAll().size
        _snapshots.value = container.database.paramSnapshotDao().getAll().reversed()
    }

    private fun set(change: (AppSettings) -> AppSettings) {
        viewModelScope.launch { repo.update(change) }
    }

    fun setReviewStrictness(strictness: ReviewStrictness) = set { it.copy(reviewStrictness = strictness) }
    fun setSchedulingKernel(kernel: String) = set { it.copy(schedulingKernel = kernel) }
    fun setInterleavingEnabled(enabled: Boolean) = set { it.copy(interleavingEnabled = enabled) }
    fun setSemanticInterleaveEnabled(enabled: Boolean) = set { it.copy(semanticInterleaveEnabled = enabled) }
    fun setConfidenceEnabled(enabled: Boolean) = set { it.copy(confidenceEnabled = enabled) }
    fun setMakeupAllowed(allowed: Boolean) = set { it.copy(makeupAllowed = allowed) }
    fun setReduceMotion(reduce: Boolean) = set { it.copy(reduceMotion = reduce) }
    fun setDailyWordGoal(goal: Int) = set { it.copy(dailyWordGoal = goal) }
    fun setMockTimeLimitMin(minutes: Int) = set { it.copy(mockTimeLimitMin = minutes) }
    fun setExamPauseCountsTime(counts: Boolean) = set { it.copy(examPauseCountsTime = counts) }

    /** Replaces the exam at [index], or appends [exam] when [index] is null. */
    fun saveExam(index: Int?, exam: ExamEntry) = set { s ->
        val list = s.examList.toMutableList()
        if (index != null && index in list.indices) list[index] = exam else list += exam
        s.copy(examList = list)
    }

    fun removeExam(index: Int) = set { s -> s.copy(examList = s.examList.filterIndexed { i, _ -> i != index }) }
}

/**
 * Deepest non-blank message in the [Throwable.cause] chain, else the top-level message,
 * else the top-level class simple name.
 */
internal fun Throwable.rootMessage(): String {
    var best = message
    var cur: Throwable? = this
    while (cur != null) {
        // Deeper non-blank messages overwrite best; blank ones are skipped.
        cur.message?.takeIf { it.isNotBlank() }?.let { best = it }
        cur = cur.cause
    }
    // A blank top-level message survives if nothing non-blank is found.
    return best ?: javaClass.simpleName
}

/** Locale-aware human-readable byte size for settings rows. */
internal fun Application.humanSize(bytes: Long): String =
    Formatter.formatShortFileSize(this, bytes)
