/*
 * Adapts the navigation host's route call to OlympusScreen, passing the shared view model and
 * popping the back stack when the screen asks to leave.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.OlympusScreen

class OlympusRoute(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable operator fun invoke(sc: AnimatedContentScope, e: NavBackStackEntry) =
        OlympusScreen(vm) { nav.popBackStack() }
}
