/*
 * Renders ChipHistoryScreen with the shared view model and turns its back action into a pop of the
 * NavHostController back stack.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.ChipHistoryScreen

/**
 * Shows the chip history screen; going back pops the back stack.
 */
internal class ChipHistoryDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // remember(nav) keeps one onBack lambda across recompositions while nav stays the same, so
        // the screen isn't given a new callback on each pass.
        ChipHistoryScreen(
            vm = vm,
            onBack = remember(nav) { { nav.popBackStack() } }
        )
    }
}
