/*
 * Acts as the navigation destination for a single book. It reads the book id from the back-stack
 * entry's arguments and builds one remembered callback per user action. It then hands those
 * callbacks, together with the shared BookViewModel, to BookDetailScreen. Each callback either
 * pops the stack or navigates to a route built by BookRoutes, so the screen itself never touches
 * the NavHostController.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calneno.ui.book.BookDetailScreen
import com.calneno.ui.book.BookViewModel

class BookDetailDestination(
    private val bookViewModel: BookViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument bundle yields 0L, so the screen is still composed with id 0 rather
        // than failing here.
        val bookId = entry.arguments?.getLong("bookId") ?: 0L
        // Keying remember on navController keeps the same lambda instance across recompositions,
        // so BookDetailScreen receives stable parameters. Only a different controller produces
        // fresh lambdas.
        val onBack =
            remember(navController) {
                {
                    navController.popBackStack()
                    // popBackStack returns a Boolean, and the trailing Unit gives the lambda a ()
                    // -> Unit type.
                    Unit
                }
            }
        val onEdit =
            remember(navController) {
                { bookIdParam: Long ->
                    navController.navigate(BookRoutes.edit(bookIdParam)) {
                        // launchSingleTop avoids stacking a second copy of the edit destination
                        // when it is already on top, for example after a quick double tap.
                        launchSingleTop = true
                    }
                }
            }
        val onAddExcerpt =
            remember(navController) {
                { bookIdParam: Long ->
                    navController.navigate(BookRoutes.excerptCreate(bookIdParam)) {
                        launchSingleTop = true
                    }
                }
            }
        val onEditExcerpt =
            remember(navController) {
                { excerptId: Long ->
                    navController.navigate(BookRoutes.excerptEdit(excerptId)) {
                        launchSingleTop = true
                    }
                }
            }
        val onAddReview =
            remember(navController) {
                { bookIdParam: Long ->
                    navController.navigate(BookRoutes.reviewCreate(bookIdParam)) {
                        launchSingleTop = true
                    }
                }
            }
        val onEditReview =
            remember(navController) {
                { reviewId: Long ->
                    navController.navigate(BookRoutes.reviewEdit(reviewId)) {
                        launchSingleTop = true
                    }
                }
            }
        // The Long supplied by the screen is discarded, because the excerpt review route is built
        // without any id.
        val onCreateExcerptReview =
            remember(navController) {
                { _: Long ->
                    navController.navigate(BookRoutes.excerptReview()) {
                        launchSingleTop = true
                    }
                }
            }
        val onChapterTest =
            remember(navController) {
                { bookIdParam: Long ->
                    navController.navigate(BookRoutes.chapterTest(bookIdParam)) {
                        launchSingleTop = true
                    }
                }
            }

        BookDetailScreen(
            bookId = bookId,
            bookViewModel = bookViewModel,
            onBack = onBack,
            onEdit = onEdit,
            onAddExcerpt = onAddExcerpt,
            onEditExcerpt = onEditExcerpt,
            onAddReview = onAddReview,
            onEditReview = onEditReview,
            onCreateExcerptReview = onCreateExcerptReview,
            onChapterTest = onChapterTest,
        )
    }
}
