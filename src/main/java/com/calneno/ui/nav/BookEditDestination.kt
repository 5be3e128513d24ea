/*
 * Shows BookEditScreen for an existing book, reading the book id from the back stack entry and
 * sharing the injected BookViewModel; going back pops this entry from the NavHostController.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.book.BookEditScreen
import com.calneno.ui.book.BookViewModel

class BookEditDestination(
    private val bookViewModel: BookViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Null arguments give 0L, and Bundle.getLong also returns 0 for a missing key.
        val bookId = entry.arguments?.getLong("bookId") ?: 0L
        BookEditScreen(
            bookId = bookId,
            viewModel = bookViewModel,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
