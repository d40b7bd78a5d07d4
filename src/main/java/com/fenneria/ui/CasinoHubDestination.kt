/*
 * Renders CasinoHubScreen with the shared view model and turns its callbacks into navigations on
 * the NavHostController. A game pick maps a string key to a route, and the wheel and history
 * actions each push a fixed route.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.CasinoHubScreen

/**
 * Shows the casino hub and routes its game, wheel and history callbacks.
 */
internal class CasinoHubDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each callback is held by remember(nav) until the controller changes; routes are plain
        // strings, so they must match those the nav graph registers.
        CasinoHubScreen(
            vm = vm,
            onGame = remember(nav) {
            { id ->
                // Known game keys have their own routes; any other key goes to the generic game route.
                when (id) {
                    "olympus" -> nav.navigate("olympus")
                    "roulette" -> nav.navigate("roulette")
                    "poker" -> nav.navigate("poker/lobby")
                    "blackjack" -> nav.navigate("blackjack")
                    "durak" -> nav.navigate("durak/lobby")
                    "books" -> nav.navigate("bookofra")
                    "crash" -> nav.navigate("crash")
                    "trueslot" -> nav.navigate("trueslot")
                    else -> {
                        // For example the id "dice" becomes the route "game/dice", so the graph
                        // needs a game route with one path argument to accept it.
                        nav.navigate("game/$id")
                    }
                }
            }
            },
            onWheel = remember(nav) {
                { nav.navigate("wheel") }
            },
            onHistory = remember(nav) {
                { nav.navigate("casino/history") }
            }
        )
    }
}
