/*
 * Turns the dictionary store screen into a navigation destination whose shape matches Navigation
 * Compose's content lambda, taking an AnimatedContentScope and a NavBackStackEntry. Each call
 * builds back and import callbacks over the shared NavHostController and passes them, with both
 * injected view models, to DictStoreScreen.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.bulkimport.ImportViewModel
import com.calneno.ui.study.DictStoreScreen
import com.calneno.ui.study.DictStoreViewModel

internal class DictStoreRoute(
    private val dictStoreViewModel: DictStoreViewModel,
    private val importViewModel: ImportViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Typed as () -> Unit because popBackStack returns a Boolean the screen does not use.
        // Keying remember on navController keeps the same lambda across recompositions.
        val onBack: () -> Unit = remember(navController) {
            {
                navController.popBackStack()
            }
        }
        val onOpenImport = remember(navController) {
            { navController.navigate(ImportRoutes.PREVIEW) { launchSingleTop = true } }
        }
        DictStoreScreen(
            viewModel = dictStoreViewModel,
            importViewModel = importViewModel,
            onBack = onBack,
            onOpenImport = onOpenImport,
        )
    }
}
