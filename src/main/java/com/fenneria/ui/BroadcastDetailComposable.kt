/*
 * Renders BroadcastDetailScreen for a back stack entry whose arguments carry a numeric id.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.news.BroadcastDetailScreen

class BroadcastDetailComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing or non-integer id, such as "abc", makes toIntOrNull return null, so nothing is
        // drawn.
        entry.arguments?.getString("id")?.toIntOrNull()?.let { id ->
            BroadcastDetailScreen(vm, id, nav::popBackStack)
        }
    }
}
