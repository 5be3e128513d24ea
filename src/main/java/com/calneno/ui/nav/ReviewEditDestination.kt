/*
 * Shows ReviewEditScreen for an existing review, reading the review id from the back stack entry,
 * passing bookId as null and popping this entry on back.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.book.BookViewModel
import com.calneno.ui.book.ReviewEditScreen

class ReviewEditDestination(
    private val bookViewModel: BookViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Null arguments give 0L, and Bundle.getLong also gives 0 for a missing key, so a missing
        // review id reaches the screen as 0.
        val reviewId = entry.arguments?.getLong("reviewId") ?: 0L
        ReviewEditScreen(
            reviewId = reviewId,
            bookId = null,
            viewModel = bookViewModel,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
