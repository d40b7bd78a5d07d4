/*
 * Wraps the product screen as a navigation destination, reading the product id from the back-stack
 * entry and sending order requests to the orders routes.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.home.ProductScreen
import kotlin.text.toIntOrNull

class ProductRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing "id" argument or a non-integer value such as "abc" makes the composable return
        // early and draw nothing.
        val productId = entry.arguments?.getString("id")?.toIntOrNull() ?: return
        ProductScreen(
            vm = vm,
            productId = productId,
            onBack = { nav.popBackStack() },
            onOpenOrder = { orderId: Int? ->
                nav.navigate(if (orderId != null) "orders/$orderId" else "orders") {
                    launchSingleTop = true
                    // Entries above "home" are popped while home itself stays, and launchSingleTop
                    // stops a second copy of the same orders route from stacking on top.
                    popUpTo("home") { inclusive = false }
                }
            },
        )
    }
}
