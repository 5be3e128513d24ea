/*
 * Shows one habit's calendar screen, taking the habit id from the back-stack entry's arguments and
 * pairing it with the injected habit view model.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.habit.HabitCalendarScreen
import com.calneno.ui.habit.HabitViewModel

class HabitCalendarComposable(private val model: HabitViewModel, private val controller: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments bundle on the entry, habitId falls back to 0L.
        val habitId = entry.arguments?.getLong("habitId") ?: 0L
        HabitCalendarScreen(habitId, model, onBack = { controller.popBackStack() })
    }
}
