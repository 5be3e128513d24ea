/*
 * Shows the excerpt review screen for a navigation destination, driven by the injected book view
 * model without reading any route arguments.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.book.BookViewModel
import com.calneno.ui.book.ExcerptReviewScreen

class ExcerptReviewComposable(private val model: BookViewModel, private val controller: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        ExcerptReviewScreen(model, onBack = { controller.popBackStack() })
}
