/*
 * Wraps the blackjack lobby screen as a navigation destination: invoking the route composes it
 * with the shared view model and turns its back, solo and PvP callbacks into a back-stack pop or
 * string-route navigations.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.BlackjackLobbyScreen

class BlackjackLobbyRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        BlackjackLobbyScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onSolo = { nav.navigate("blackjack/solo") },
            onPvp = { nav.navigate("blackjack/pvp") },
        )
    }
}
