/*
 * Renders NewsDetailScreen for a back stack entry, passing the shared view model, the numeric id
 * argument and a callback that pops the stack.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.news.NewsDetailScreen

class NewsDetailComposable(
    private val vm: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // No id, or one that is not an integer, skips rendering.
        entry.arguments?.getString("id")?.toIntOrNull()?.let { id ->
            NewsDetailScreen(vm, id, nav::popBackStack)
        }
    }
}
