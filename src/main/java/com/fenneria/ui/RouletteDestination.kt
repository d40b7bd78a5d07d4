/*
 * Renders the roulette screen, passing the shared view model through and mapping its back action
 * to popping the navigation stack.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.RouletteScreen

internal class RouletteDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        RouletteScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
        )
    }
}
