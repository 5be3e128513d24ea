/*
 * Hosts the question creation screen as a navigation destination. It passes the shared
 * StudyViewModel straight through and gives the screen a back action that pops the navigation
 * stack.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.study.QuestionCreateScreen
import com.calneno.ui.study.StudyViewModel

internal class QuestionCreateRoute(
    private val studyViewModel: StudyViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // The explicit () -> Unit type discards popBackStack's Boolean result. Remembering it on
        // navController keeps one lambda across recompositions.
        val onBack: () -> Unit = remember(navController) {
            {
                navController.popBackStack()
            }
        }
        QuestionCreateScreen(
            viewModel = studyViewModel,
            onBack = onBack,
        )
    }
}
