/*
 * Renders MyOrdersScreen with the same callbacks as MyOrdersComposable, and also forwards an order
 * id read from the back stack entry.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.disputes.MyOrdersScreen

class MyOrdersWithIdComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Unlike the detail destinations, a missing or non-numeric id still renders the screen,
        // with null as orderId.
        val orderId = entry.arguments?.getString("id")?.toIntOrNull()
        MyOrdersScreen(vm, nav::popBackStack, { disputeId -> nav.navigate("dispute/$disputeId") }, orderId)
    }
}
