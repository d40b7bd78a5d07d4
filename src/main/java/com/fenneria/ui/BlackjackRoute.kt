/*
 * Wraps the blackjack screen as a navigation destination; invoking the route composes it with the
 * shared view model, leaves the animation scope and back-stack entry unread, and maps back to a
 * back-stack pop.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.BlackjackScreen

class BlackjackRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        BlackjackScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
        )
    }
}
