/*
 * Wraps the card study screen as a navigation destination, passing it the injected StudyViewModel
 * and turning its back and word-creation callbacks into NavHostController calls.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.study.CardStudyScreen
import com.calneno.ui.study.StudyViewModel

internal class CardStudyDestination(
    private val studyViewModel: StudyViewModel,
    private val navController: NavHostController,
) {
  val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    CardStudyScreen(
        viewModel = studyViewModel,
        onBack = { navController.popBackStack() },
        onOpenWordCreate = { navController.navigate(StudyRoutes.WORD_CREATE) { launchSingleTop = true } },
    )
  }
}
