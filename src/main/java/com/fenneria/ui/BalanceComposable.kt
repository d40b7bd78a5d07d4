/*
 * Adapts BalanceScreen to a navigation destination, rendering it with the shared view model.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.balance.BalanceScreen

class BalanceComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Entry arguments go unused; the back callback pops the stack.
        BalanceScreen(vm, nav::popBackStack)
    }
}
