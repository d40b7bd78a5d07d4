/*
 * Renders one Durak table, using a numeric id read from the back stack entry's arguments.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.casino.DurakTableScreen

internal class DurakTableDestination(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // The argument arrives as text. "7" becomes 7, while a missing or non-numeric value gives
        // null.
        val id = it.arguments?.getString("id")?.toIntOrNull()
        // When there is no valid id, nothing is composed and the destination stays blank.
        if (id != null) {
            DurakTableScreen(
                vm = vm,
                tableId = id,
                onBack = { nav.popBackStack() },
            )
        }
    }
}
