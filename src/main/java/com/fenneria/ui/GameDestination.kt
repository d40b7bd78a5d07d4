/*
 * Renders a game screen chosen by a string key from the back stack entry's arguments, with a back
 * action that pops the navigation stack.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.GameScreen

internal class GameDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val key = it.arguments?.getString("key")
        // Without a key argument nothing is composed, so the destination shows an empty area.
        if (key != null) {
            GameScreen(
                vm = vm,
                gameKey = key,
                onBack = { nav.popBackStack() },
            )
        }
    }
}
