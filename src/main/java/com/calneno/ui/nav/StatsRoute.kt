/*
 * Shows the stats screen backed by the given view model, and its back action pops the navigation
 * back stack.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.stats.StatsScreen
import com.calneno.ui.stats.StatsViewModel

/** Stats destination. */
class StatsRoute(
    private val statsViewModel: StatsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Remembering onBack with navController as its key gives the screen one stable lambda
        // until the controller changes.
        StatsScreen(
            viewModel = statsViewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
