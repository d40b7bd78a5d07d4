/*
 * Shows PokerTableScreen for the table id taken from the back-stack entry; back pops the stack.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.PokerTableScreen
import kotlin.text.toIntOrNull

class PokerTableRoute(private val vm: AppViewModel, private val nav: NavHostController) {
    @Composable
    operator fun invoke(sc: AnimatedContentScope, e: NavBackStackEntry) {
        // A missing or non-numeric id such as "abc" returns early, so nothing is drawn.
        val id = e.arguments?.getString("id")?.toIntOrNull() ?: return
        PokerTableScreen(vm, id) { nav.popBackStack() }
    }
}
