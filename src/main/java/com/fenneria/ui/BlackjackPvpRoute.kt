/*
 * Wraps the blackjack PvP screen as a navigation destination; invoking the route composes it with
 * the shared view model, does not read the animation scope or back-stack entry, and maps back to
 * popping the stack.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.BlackjackPvpScreen

class BlackjackPvpRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        BlackjackPvpScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
        )
    }
}
