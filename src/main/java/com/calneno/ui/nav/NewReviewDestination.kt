/*
 * Shows ReviewEditScreen for a new review, passing reviewId as null and the owning book id from
 * the back stack entry.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.book.BookViewModel
import com.calneno.ui.book.ReviewEditScreen

class NewReviewDestination(
    private val bookViewModel: BookViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Null arguments give 0L, and Bundle.getLong also gives 0 for a missing key, so the screen
        // receives 0 rather than null when no book id is present.
        val bookId = entry.arguments?.getLong("bookId") ?: 0L
        ReviewEditScreen(
            reviewId = null,
            bookId = bookId,
            viewModel = bookViewModel,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
