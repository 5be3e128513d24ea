/*
 * Shows the contracts screen for a navigation destination, using the injected view model and
 * reading no route arguments.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calneno.ui.habit.ContractsScreen
import com.calneno.ui.habit.ContractsViewModel

class ContractsComposable(private val model: ContractsViewModel, private val controller: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) =
        ContractsScreen(model, onBack = { controller.popBackStack() })
}
