/*
 * Turns a selected habit id into a stream of detail state. A null id yields a single null.
 * Otherwise the full habit list and that habit's check-ins are combined into a HabitDetailUi,
 * re-emitted whenever either source changes. Null is emitted while the id is absent from the list.
 */
package com.calneno.ui.habit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import java.time.LocalDate

class HabitViewModelDetailFlatMap(
    private val model: HabitViewModel,
) : suspend (FlowCollector<HabitDetailUi?>, Long?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<HabitDetailUi?>, habitId: Long?) {
        val flow: Flow<HabitDetailUi?> =
            if (habitId == null) {
                flowOf(null)
            } else {
                combine(model.repository.observeAll(), model.repository.observeCheckIns(habitId)) { habits, checkIns ->
                    val habit = habits.firstOrNull { it.id == habitId } ?: return@combine null
                    val dates = checkIns.toLocalDates()
                    // LocalDate.now() is read on each emission, so the streak is recomputed only
                    // when a source emits, not when the day rolls over.
                    HabitDetailUi(
                        habit = habit,
                        checkInDates = dates,
                        totalDays = dates.size,
                        totalAmount = checkIns.sumOf { it.amount },
                        streak = habitStreak(dates, LocalDate.now()),
                    )
                }
            }
        collector.emitAll(flow)
    }
}
