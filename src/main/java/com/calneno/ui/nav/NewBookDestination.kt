/*
 * Shows BookEditScreen with a null bookId for creating a book, sharing the injected BookViewModel;
 * back pops this entry from the stack.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.book.BookEditScreen
import com.calneno.ui.book.BookViewModel

class NewBookDestination(
    private val bookViewModel: BookViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The trailing Unit makes the remembered back lambda return Unit instead of popBackStack's
        // Boolean.
        BookEditScreen(
            bookId = null,
            viewModel = bookViewModel,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
