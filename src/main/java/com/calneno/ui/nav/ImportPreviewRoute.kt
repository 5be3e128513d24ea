/*
 * Shows the import preview with a fixed label. Back pops the stack, and submitting opens the
 * import result destination with launchSingleTop, so repeat submits don't stack copies of it.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.bulkimport.ImportPreviewScreen
import com.calneno.ui.bulkimport.ImportViewModel

/** Import preview destination. */
class ImportPreviewRoute(
    private val importViewModel: ImportViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Each callback is remembered with navController as its key, so the screen gets the same
        // lambda across recompositions.
        ImportPreviewScreen(
            viewModel = importViewModel,
            kindLabel = "结果",
            onBack = remember(navController) { { navController.popBackStack() } },
            onSubmit = remember(navController) {
                { navController.navigate(ImportRoutes.RESULT) { launchSingleTop = true } }
            },
        )
    }
}
