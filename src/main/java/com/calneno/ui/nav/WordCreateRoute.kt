/*
 * Hosts the word creation screen as a navigation destination. It hands the shared StudyViewModel
 * directly to WordCreateScreen together with a back action.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.study.StudyViewModel
import com.calneno.ui.study.WordCreateScreen

internal class WordCreateRoute(
    private val studyViewModel: StudyViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // The declared type drops popBackStack's Boolean result. When nothing is left to pop, the
        // call returns false and the lambda does nothing further.
        val onBack: () -> Unit = remember(navController) {
            {
                navController.popBackStack()
            }
        }
        WordCreateScreen(
            viewModel = studyViewModel,
            onBack = onBack,
        )
    }
}
