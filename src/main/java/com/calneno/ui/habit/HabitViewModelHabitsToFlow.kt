/*
 * Turns a habit list into one stream of list rows. Each habit's check-in stream is mapped to a
 * HabitUi, and all of them are combined, so a check-in change on any habit re-emits the whole list
 * in input order.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.Habit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import java.time.LocalDate

/** 展平：习惯列表 → 各自打卡流的组合（无习惯时发一个空列表）。 */
class HabitViewModelHabitsToFlow(
    private val model: HabitViewModel,
) : suspend (FlowCollector<List<HabitUi>>, List<Habit>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<HabitUi>>, habits: List<Habit>) {
        val flow: Flow<List<HabitUi>> =
            if (habits.isEmpty()) {
                // No habits: one empty list, since combine with zero sources emits nothing.
                flowOf(emptyList())
            } else {
                // Each row keeps the habit object captured from this list; totalDays is the raw
                // check-in count, and today's date is read on every emission.
                val perHabitFlows =
                    habits.map { habit ->
                        model.repository.observeCheckIns(habit.id).map { checkIns ->
                            HabitUi(
                                habit = habit,
                                todayDone = hasCheckInOn(checkIns, LocalDate.now()),
                                totalDays = checkIns.size,
                                streak = habitStreak(checkIns.toLocalDates(), LocalDate.now()),
                            )
                        }
                    }
                // combine emits nothing until every habit's stream has produced at least one
                // value.
                combine(*perHabitFlows.toTypedArray()) { it.toList() }
            }
        collector.emitAll(flow)
    }
}
