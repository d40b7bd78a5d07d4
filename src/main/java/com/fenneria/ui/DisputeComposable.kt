/*
 * Renders DisputeScreen for a back stack entry, reading the dispute number from its id argument.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.disputes.DisputeScreen

class DisputeComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // An id of "42" gives the screen 42; an absent or unparsable id renders nothing.
        entry.arguments?.getString("id")?.toIntOrNull()?.let { disputeId ->
            DisputeScreen(vm, disputeId, nav::popBackStack)
        }
    }
}
