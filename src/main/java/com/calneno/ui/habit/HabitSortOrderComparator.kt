/*
 * Orders habits by ascending sortOrder via compareValues, which ranks null below any value.
 */
package com.calneno.ui.habit

import com.calneno.data.entity.Habit

class HabitSortOrderComparator : Comparator<Habit> {
    override fun compare(
        first: Habit,
        second: Habit,
    ): Int = compareValues(first.sortOrder, second.sortOrder)
}
