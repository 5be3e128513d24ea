/*
 * Reads the import view model's state and derives an outcome from it. If there is an outcome, it
 * shows the result screen; if not, it leaves the import flow at once.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.bulkimport.ImportResultScreen
import com.calneno.ui.bulkimport.ImportViewModel
import com.calneno.ui.bulkimport.importResultOutcomeFor
import com.calneno.ui.bulkimport.popBackOutOfImportFlow

/** Import result destination; leaves the import flow when there is no outcome to show. */
class ImportResultRoute(
    private val importViewModel: ImportViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Collection follows the lifecycle, so state updates are only observed while this
        // destination is at least started.
        val state by importViewModel.state.collectAsStateWithLifecycle()
        val outcome = importResultOutcomeFor(state)
        if (outcome == null) {
            // With Unit as its key, the effect runs once while the null branch stays composed, not
            // again on each recomposition.
            LaunchedEffect(Unit) {
                navController.popBackOutOfImportFlow(inclusive = true)
            }
        } else {
            // Both actions leave the import flow and differ only in the inclusive flag passed to
            // popBackOutOfImportFlow.
            ImportResultScreen(
                outcome = outcome,
                onViewWords = remember(navController) { { navController.popBackOutOfImportFlow(inclusive = true) } },
                onDone = remember(navController) { { navController.popBackOutOfImportFlow(inclusive = false) } },
            )
        }
    }
}
