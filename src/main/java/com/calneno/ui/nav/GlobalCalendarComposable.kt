/*
 * Shows the global calendar screen for a navigation destination, handing it both its own calendar
 * view model and the habit view model, with no route arguments read.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.habit.GlobalCalendarScreen
import com.calneno.ui.habit.GlobalCalendarViewModel
import com.calneno.ui.habit.HabitViewModel

class GlobalCalendarComposable(private val model: GlobalCalendarViewModel, private val habitViewModel: HabitViewModel, private val controller: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) =
        GlobalCalendarScreen(model, habitViewModel, onBack = { controller.popBackStack() })
}
