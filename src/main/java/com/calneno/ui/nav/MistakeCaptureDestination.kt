/*
 * Hosts the mistake capture screen. It reads an auto flag and a starting subject from the route
 * arguments. It gives MistakeCaptureScreen two remembered callbacks, both of which pop back to the
 * previous entry.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calneno.ui.mistake.MistakeCaptureScreen
import com.calneno.ui.mistake.MistakeViewModel

class MistakeCaptureDestination(
    private val mistakeViewModel: MistakeViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // With no arguments, auto is false. A missing subject becomes an empty string through
        // orEmpty, so initialSubject is never null.
        val auto = entry.arguments?.getBoolean("auto") ?: false
        val initialSubject = entry.arguments?.getString("subject").orEmpty()
        val onBack =
            remember(navController) {
                {
                    navController.popBackStack()
                    Unit
                }
            }
        // onDone performs the same single pop as onBack, so finishing a capture and backing out
        // both return to the caller.
        val onDone =
            remember(navController) {
                {
                    navController.popBackStack()
                    Unit
                }
            }

        MistakeCaptureScreen(
            mistakeViewModel = mistakeViewModel,
            auto = auto,
            onBack = onBack,
            onDone = onDone,
            initialSubject = initialSubject,
        )
    }
}
