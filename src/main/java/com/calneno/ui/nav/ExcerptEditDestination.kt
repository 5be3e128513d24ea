/*
 * Shows ExcerptEditScreen for an existing excerpt, reading the excerpt id from the back stack
 * entry, passing bookId as null and popping this entry on back.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.book.BookViewModel
import com.calneno.ui.book.ExcerptEditScreen

class ExcerptEditDestination(
    private val bookViewModel: BookViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val excerptId = entry.arguments?.getLong("excerptId") ?: 0L
        // The back lambda is remembered per navController, so recomposition hands the screen the
        // same instance; the trailing Unit drops popBackStack's Boolean.
        ExcerptEditScreen(
            excerptId = excerptId,
            bookId = null,
            viewModel = bookViewModel,
            onBack = remember(navController) { { navController.popBackStack(); Unit } },
        )
    }
}
