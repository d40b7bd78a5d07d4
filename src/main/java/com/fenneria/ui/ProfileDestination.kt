/*
 * Renders ProfileScreen and maps each of its callbacks to a route on the NavHostController. Chat
 * switches like a top-level tab with saved state, balance and orders are single-top pushes, and
 * news and broadcast items push a route that carries their id.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.profile.ProfileScreen

/**
 * Shows the profile screen and wires its navigation callbacks: chat, balance,
 * orders, a news item and a broadcast.
 */
internal class ProfileDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ProfileScreen(
            vm = vm,
            onChat = remember(nav) {
                {
                    // Chat is opened tab-style: its navigation options are set in this block
                    // before the route is pushed.
                    nav.navigate("chat") {
                        // If chat is already the top entry, no second copy is pushed.
                        launchSingleTop = true
                        // Entries above the graph's start destination are popped and their state
                        // saved, so it can be restored when their route is opened again.
                        popUpTo(nav.graph.startDestinationId) { saveState = true }
                        // Restores chat's previously saved state, if any, instead of starting it
                        // fresh.
                        restoreState = true
                    }
                }
            },
            onBalance = remember(nav) {
                { nav.navigate("balance") { launchSingleTop = true } }
            },
            onOrders = remember(nav) {
                { nav.navigate("orders") { launchSingleTop = true } }
            },
            onOpenNews = remember(nav) { { id -> nav.navigate("news/$id") } },
            onOpenBroadcast = remember(nav) {
                { broadcastId -> nav.navigate("broadcast/$broadcastId") }
            }
        )
    }
}
