/*
 * Renders the home screen and turns product selection into navigation, with the product id added
 * to the route.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.home.HomeScreen

internal class HomeDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        HomeScreen(
            vm = vm,
            onProduct = { id -> nav.navigate("product/$id") },
        )
    }
}
