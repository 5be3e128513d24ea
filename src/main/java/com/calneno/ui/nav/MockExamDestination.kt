/*
 * Wraps the mock exam screen as a navigation destination, passing it the injected StudyViewModel
 * and turning its callbacks into popping back or opening the exam result route.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.study.MockExamScreen
import com.calneno.ui.study.StudyViewModel

internal class MockExamDestination(
    private val studyViewModel: StudyViewModel,
    private val navController: NavHostController,
) {
  val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    MockExamScreen(
        viewModel = studyViewModel,
        onBack = { navController.popBackStack() },
        onOpenExamResult = { navController.navigate(StudyRoutes.EXAM_RESULT) { launchSingleTop = true } },
    )
  }
}
