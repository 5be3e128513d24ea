/*
 * Shows MistakeListScreen with the shared MistakeViewModel and turns its three callbacks into
 * navigation: to one mistake's detail, to capture, or to a bulk import route.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.bulkimport.BulkAction
import com.calneno.ui.bulkimport.routeOrNull
import com.calneno.ui.mistake.MistakeListScreen
import com.calneno.ui.mistake.MistakeViewModel

class MistakeListDestination(
    private val mistakeViewModel: MistakeViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each callback is remembered per navController, so recomposition passes the same lambda,
        // and launchSingleTop stops a repeated tap from stacking a second copy of a destination
        // already on top.
        MistakeListScreen(
            viewModel = mistakeViewModel,
            onOpenDetail = remember(navController) {
                { id: Long ->
                    navController.navigate(MistakeRoutes.detail(id)) { launchSingleTop = true }
                    Unit
                }
            },
            onCapture = remember(navController) {
                {
                    navController.navigate(MistakeRoutes.capture()) { launchSingleTop = true }
                    Unit
                }
            },
            onBulkImport = remember(navController) {
                {
                    // When routeOrNull yields null the tap does nothing.
                    routeOrNull(BulkAction.MISTAKE_BULK)?.let { navController.navigate(it) { launchSingleTop = true } }
                    Unit
                }
            },
        )
    }
}
