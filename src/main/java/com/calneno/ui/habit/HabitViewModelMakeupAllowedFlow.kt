/*
 * Exposes the makeupAllowed setting as its own Boolean stream, emitting on every settings
 * emission, repeats included.
 */
package com.calneno.ui.habit

import com.calneno.data.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HabitViewModelMakeupAllowedFlow(
    private val upstream: Flow<AppSettings>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { settings -> collector.emit(settings.makeupAllowed) }
    }
}
