/*
 * Binds PokerLobbyScreen into navigation: back pops the stack, picking a table navigates to that
 * table's route, and the last callback opens poker history.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.PokerLobbyScreen

class PokerLobbyRoute(private val vm: AppViewModel, private val nav: NavHostController) {
    /**
     * Table ids go straight into the path, so id 7 navigates to poker/table/7.
     */
    @Composable
    operator fun invoke(sc: AnimatedContentScope, e: NavBackStackEntry) =
        PokerLobbyScreen(vm, { nav.popBackStack() }, { id -> nav.navigate("poker/table/$id") }) { nav.navigate("poker/history") }
}
