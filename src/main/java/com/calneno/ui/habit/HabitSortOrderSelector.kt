/*
 * Maps a habit to its sortOrder value as a comparable key.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.Habit

internal object HabitSortOrderSelector : (Habit) -> Comparable<*> {
    override fun invoke(habit: Habit): Comparable<*> = habit.sortOrder
}
