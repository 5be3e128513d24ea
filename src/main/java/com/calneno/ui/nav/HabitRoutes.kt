/*
 * Habit screen routes; CALENDAR and FOCUS take a {habitId} placeholder that calendar() and focus()
 * fill, and the others are fixed.
 */
package com.calneno.ui.nav

object HabitRoutes {
    const val LIST = "habit"
    const val CREATE = "habit/create"
    const val CALENDAR = "habit/calendar/{habitId}"
    const val CALENDAR_GLOBAL = "habit/calendar-global"
    const val CONTRACTS = "habit/contracts"
    const val ORGANIZE = "habit/organize"
    const val FOCUS = "habit/focus/{habitId}"
    fun calendar(habitId: Long) = "habit/calendar/$habitId"
    fun focus(habitId: Long) = "habit/focus/$habitId"
}
