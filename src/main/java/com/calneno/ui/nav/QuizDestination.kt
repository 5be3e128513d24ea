/*
 * Wraps the quiz screen as a navigation destination, passing it the study and import view models
 * from the constructor. Each callback becomes a NavHostController call: pop back, open a route the
 * screen picks, or open import preview or mistake capture.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.bulkimport.ImportViewModel
import com.calneno.ui.study.QuizScreen
import com.calneno.ui.study.StudyViewModel

internal class QuizDestination(
    private val studyViewModel: StudyViewModel,
    private val importViewModel: ImportViewModel,
    private val navController: NavHostController,
) {
  val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    QuizScreen(
        viewModel = studyViewModel,
        importViewModel = importViewModel,
        onBack = { navController.popBackStack() },
        onQuizNavigate = { route -> navController.navigate(route) { launchSingleTop = true } },
        onOpenImportPreview = { navController.navigate(ImportRoutes.PREVIEW) { launchSingleTop = true } },
        onOpenMistakeCapture = { navController.navigate(MistakeRoutes.capture()) { launchSingleTop = true } },
    )
  }
}
