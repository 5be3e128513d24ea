/*
 * Shows the settings screen backed by the given view model, and its back action pops the
 * navigation back stack.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.settings.SettingsScreen
import com.calneno.ui.settings.SettingsViewModel

/** Settings destination. */
class SettingsRoute(
    private val settingsViewModel: SettingsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // onBack is remembered with navController as its key, so the screen receives the same
        // lambda on each recomposition.
        SettingsScreen(
            viewModel = settingsViewModel,
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
