/*
 * Shows the bulk paste screen for the import kind named in the entry's "kind" argument. Going back
 * pops the stack, and a finished parse opens the import preview.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.bulkimport.BulkPasteScreen
import com.calneno.ui.bulkimport.ImportKind
import com.calneno.ui.bulkimport.ImportViewModel

/** Bulk paste destination; the import kind comes from the "kind" route argument. */
class BulkPasteRoute(
    private val importViewModel: ImportViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing argument and a null from fromRoute both fall back to ImportKind.WORD, so the
        // screen always gets a kind.
        val kind = entry.arguments?.getString("kind")?.let { ImportKind.fromRoute(it) } ?: ImportKind.WORD
        // launchSingleTop keeps a second preview entry off the top of the stack.
        BulkPasteScreen(
            viewModel = importViewModel,
            kind = kind,
            onBack = remember(navController) { { navController.popBackStack() } },
            onParsed = remember(navController) {
                { navController.navigate(ImportRoutes.PREVIEW) { launchSingleTop = true } }
            },
        )
    }
}
