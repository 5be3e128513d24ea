package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.habit.HabitListScreen
import com.calneno.ui.habit.HabitViewModel

/**
 * Maps each list action to a NavHost route. Every navigation is single-top, so repeated taps never
 * stack duplicate destinations.
 */
internal class HabitListRoute(
    private val habitViewModel: HabitViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val model = habitViewModel
        val nav = navController
        // Each lambda is keyed on the controller, so its identity survives recomposition and
        // changes only with a new controller.
        val onOpenCalendar = remember(navController) {
            { habitId: Long ->
                nav.navigate(HabitRoutes.calendar(habitId)) { launchSingleTop = true }
            }
        }
        val onOpenFocus = remember(navController) {
            { habitId: Long ->
                nav.navigate(HabitRoutes.focus(habitId)) { launchSingleTop = true }
            }
        }
        // Fixed route strings must match routes registered in the NavHost graph, or navigate
        // throws IllegalArgumentException.
        val onCreateHabit = remember(navController) {
            { nav.navigate("habit/create") { launchSingleTop = true } }
        }
        val onViewCoach = remember(navController) {
            { nav.navigate("habit/calendar-global") { launchSingleTop = true } }
        }
        val onOpenGallery = remember(navController) {
            { nav.navigate("habit/contracts") { launchSingleTop = true } }
        }
        val onOpenGlobalOrganize = remember(navController) {
            { nav.navigate("habit/organize") { launchSingleTop = true } }
        }
        HabitListScreen(
            viewModel = model,
            onOpenCalendar = onOpenCalendar,
            onOpenFocus = onOpenFocus,
            onCreateHabit = onCreateHabit,
            onViewCoach = onViewCoach,
            onOpenGallery = onOpenGallery,
            onOpenGlobalOrganize = onOpenGlobalOrganize,
        )
    }
}
