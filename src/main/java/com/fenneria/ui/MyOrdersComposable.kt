/*
 * Renders MyOrdersScreen without an order id and wires its two callbacks to the navigation
 * controller.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.disputes.MyOrdersScreen

class MyOrdersComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Back pops the stack; the second callback turns a dispute id such as 7 into the route
        // dispute/7 and navigates there.
        MyOrdersScreen(
            vm,
            nav::popBackStack,
            { disputeId -> nav.navigate("dispute/$disputeId") }
        )
    }
}
