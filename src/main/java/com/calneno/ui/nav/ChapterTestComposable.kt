/*
 * Renders the chapter test screen for a navigation destination, taking the book id from the
 * back-stack entry and passing it with the injected book view model.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.book.BookViewModel
import com.calneno.ui.book.ChapterTestScreen

class ChapterTestComposable(private val model: BookViewModel, private val controller: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the entry carries no arguments bundle, bookId becomes 0L instead of null.
        val bookId = entry.arguments?.getLong("bookId") ?: 0L
        ChapterTestScreen(bookId, model, onBack = { controller.popBackStack() })
    }
}
