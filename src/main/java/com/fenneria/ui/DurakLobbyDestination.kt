/*
 * Renders the Durak lobby for this destination and wires its callbacks to the navigation
 * controller: back pops the stack, and opening a table pushes a table route.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.DurakLobbyScreen

internal class DurakLobbyDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        DurakLobbyScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onOpenTable = { id -> nav.navigate("durak/table/$id") },
        )
    }
}
