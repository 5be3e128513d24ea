/*
 * Wraps a CSV export as a suspend function that writes the given habits and check-ins using the
 * application context and returns the resulting file.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.CheckIn
import com.calneno.data.entity.Habit
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class HabitViewModelExportFile(
    private val model: HabitViewModel,
    private val habits: List<Habit>,
    private val checkIns: List<CheckIn>,
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File = HabitExporter.writeCsv(
        model.getApplication(),
        habits,
        checkIns,
    )
}
