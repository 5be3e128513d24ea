/*
 * Shows the organize screen for a navigation destination using the injected habit view model,
 * reading no route arguments.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.habit.HabitViewModel
import com.calneno.ui.habit.OrganizeScreen

class OrganizeComposable(private val model: HabitViewModel, private val controller: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) =
        OrganizeScreen(model, onBack = { controller.popBackStack() })
}
