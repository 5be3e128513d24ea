/*
 * Shows one mistake by id. The id comes from the entry arguments and falls back to 0L when there
 * are no arguments. The back callback pops only while this destination's entry is on top of the
 * stack.
 */
package com.calneno.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calneno.ui.mistake.MistakeDetailScreen
import com.calneno.ui.mistake.MistakeViewModel

class MistakeDetailDestination(
    private val mistakeViewModel: MistakeViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val mistakeId = entry.arguments?.getLong("mistakeId") ?: 0L
        // Keying on entry as well as navController makes the lambda compare against the entry it
        // was created for.
        val onBack =
            remember(navController, entry) {
                {
                    // Only pop while this entry is still the current one.
                    if (navController.currentBackStackEntry == entry) {
                        // After a first pop, this entry is no longer current, so a repeated back
                        // tap leaves the screen beneath it untouched instead of popping it too.
                        navController.popBackStack()
                    }
                    Unit
                }
            }

        MistakeDetailScreen(
            mistakeViewModel = mistakeViewModel,
            mistakeId = mistakeId,
            onBack = onBack,
        )
    }
}
