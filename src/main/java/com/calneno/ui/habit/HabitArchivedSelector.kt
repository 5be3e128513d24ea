/*
 * Maps a habit to its archived flag as a comparable key.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.Habit

internal object HabitArchivedSelector : (Habit) -> Comparable<*> {
    override fun invoke(habit: Habit): Comparable<*> = habit.archived
}
