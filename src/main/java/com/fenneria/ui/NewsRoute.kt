/*
 * Wraps the news screen as a navigation destination composed with the shared view model; it offers
 * no back callback, and opening an article navigates to a route built from the article id.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.news.NewsScreen

class NewsRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        NewsScreen(
            vm = vm,
            onOpenArticle = { id: Int -> nav.navigate("news/$id") },
        )
    }
}
