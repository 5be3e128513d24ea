/*
 * Hosts the habit list as a navigation destination and turns each list action into a navigation
 * call on the shared NavHostController. Two of the six callbacks take a habit id and open that
 * habit's calendar or focus destination. The other four go to fixed routes for creating a habit,
 * the global calendar, contracts and organizing. Every callback sets launchSingleTop and is
 * remembered with navController as its key, so HabitListScreen receives stable lambda instances.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.habit.HabitListScreen
import com.calneno.ui.habit.HabitViewModel

internal class HabitListRoute(
    private val habitViewModel: HabitViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // The route is built from the id on each call, so tapping habit 7 navigates to
        // HabitRoutes.calendar(7). A duplicate is not pushed if that exact destination is already
        // on top.
        val onOpenCalendar = remember(navController) {
            { habitId: Long ->
                navController.navigate(HabitRoutes.calendar(habitId)) { launchSingleTop = true }
            }
        }
        val onOpenFocus = remember(navController) {
            { habitId: Long ->
                navController.navigate(HabitRoutes.focus(habitId)) { launchSingleTop = true }
            }
        }
        // These callbacks take no argument because their destinations are fixed routes that do not
        // depend on any habit.
        val onCreateHabit = remember(navController) {
            { navController.navigate(HabitRoutes.CREATE) { launchSingleTop = true } }
        }
        val onOpenGlobalCalendar = remember(navController) {
            { navController.navigate(HabitRoutes.CALENDAR_GLOBAL) { launchSingleTop = true } }
        }
        val onOpenContracts = remember(navController) {
            { navController.navigate(HabitRoutes.CONTRACTS) { launchSingleTop = true } }
        }
        val onOpenGlobalOrganize = remember(navController) {
            { navController.navigate(HabitRoutes.ORGANIZE) { launchSingleTop = true } }
        }
        HabitListScreen(
            viewModel = habitViewModel,
            onOpenCalendar = onOpenCalendar,
            onOpenFocus = onOpenFocus,
            onCreateHabit = onCreateHabit,
            onOpenGlobalCalendar = onOpenGlobalCalendar,
            onOpenContracts = onOpenContracts,
            onOpenGlobalOrganize = onOpenGlobalOrganize,
        )
    }
}
