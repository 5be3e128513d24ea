/*
 * Maps a habit to its category's order index as a comparable key.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.Habit

internal object HabitCategorySelector : (Habit) -> Comparable<*> {
    override fun invoke(habit: Habit): Comparable<*> = categoryOrderIndex(habit.category)
}
