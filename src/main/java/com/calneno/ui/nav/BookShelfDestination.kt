/*
 * Serves as the bookshelf destination. It wraps three kinds of navigation in remembered lambdas:
 * opening a book, creating one, and starting the bulk excerpt import. It passes these to
 * BookShelfScreen along with the shared BookViewModel, and every navigation uses a single-top
 * launch.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calneno.ui.book.BookShelfScreen
import com.calneno.ui.book.BookViewModel
import com.calneno.ui.bulkimport.BulkAction
import com.calneno.ui.bulkimport.routeOrNull

class BookShelfDestination(
    private val bookViewModel: BookViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBookClick =
            remember(navController) {
                { bookId: Long ->
                    navController.navigate(BookRoutes.detail(bookId)) {
                        // Single-top launch avoids pushing another detail entry when that
                        // destination is already on top.
                        launchSingleTop = true
                    }
                }
            }
        val onCreateClick =
            remember(navController) {
                {
                    navController.navigate(BookRoutes.CREATE) {
                        launchSingleTop = true
                    }
                }
            }

        BookShelfScreen(
            bookViewModel = bookViewModel,
            onBookClick = onBookClick,
            onCreateClick = onCreateClick,
            onBulkImport = remember(navController) {
                {
                    // If routeOrNull returns null for EXCERPT_BULK, the tap does nothing;
                    // otherwise the call navigates to the returned route. The ?.let expression has
                    // type Unit?, so the trailing Unit gives the lambda a plain Unit result.
                    routeOrNull(BulkAction.EXCERPT_BULK)?.let { navController.navigate(it) { launchSingleTop = true } }
                    Unit
                }
            },
        )
    }
}
