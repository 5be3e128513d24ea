/*
 * Wraps the word list screen as a navigation destination with the injected study and import view
 * models. Its callbacks pop back or open card study, bulk import, dictionary store or import
 * preview, each with launchSingleTop set.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.bulkimport.BulkAction
import com.calneno.ui.bulkimport.ImportViewModel
import com.calneno.ui.bulkimport.routeOrNull
import com.calneno.ui.study.StudyViewModel
import com.calneno.ui.study.WordListScreen

internal class WordListDestination(
    private val studyViewModel: StudyViewModel,
    private val importViewModel: ImportViewModel,
    private val navController: NavHostController,
) {
  val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    WordListScreen(
        viewModel = studyViewModel,
        importViewModel = importViewModel,
        onBack = { navController.popBackStack() },
        onStartStudy = {
          studyViewModel.startCardSession()
          navController.navigate(StudyRoutes.CARDS) { launchSingleTop = true }
        },
        onBulkImport = { routeOrNull(BulkAction.WORD_BULK)?.let { navController.navigate(it) { launchSingleTop = true } } },
        onOpenDict = { navController.navigate(DictRoutes.STORE) { launchSingleTop = true } },
        onPreviewImport = { navController.navigate(ImportRoutes.PREVIEW) { launchSingleTop = true } },
    )
  }
}
