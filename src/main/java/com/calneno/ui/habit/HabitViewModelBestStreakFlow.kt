package com.calneno.ui.habit

import com.calneno.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HabitViewModelBestStreakFlow(
    private val upstream: Flow<AppSettings>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Emits bestStreak on every settings emission, repeats included; nothing is filtered.
        upstream.collect { settings -> collector.emit(settings.bestStreak) }
    }
}
