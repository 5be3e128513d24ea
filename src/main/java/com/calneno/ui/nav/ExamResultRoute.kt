/*
 * Hosts the exam result screen as a navigation destination with two callbacks. Ending the exam
 * clears mock exam state in the shared StudyViewModel and then leaves the screen. Retrying opens
 * the mistake capture route for the given subject.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.study.ExamResultScreen
import com.calneno.ui.study.StudyViewModel

internal class ExamResultRoute(
    private val studyViewModel: StudyViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Keyed on both objects it captures. resetMockExam runs before popBackStack, and the
        // declared type drops popBackStack's Boolean result.
        val onEndExam: () -> Unit = remember(studyViewModel, navController) {
            {
                studyViewModel.resetMockExam()
                navController.popBackStack()
            }
        }
        val onRetryExam = remember(navController) {
            { subject: String ->
                navController.navigate(MistakeRoutes.capture(false, subject)) {
                    launchSingleTop = true
                }
            }
        }
        ExamResultScreen(
            viewModel = studyViewModel,
            onEndExam = onEndExam,
            onRetryExam = onRetryExam,
        )
    }
}
