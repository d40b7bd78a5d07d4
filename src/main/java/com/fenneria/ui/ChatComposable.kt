/*
 * Renders ChatScreen for a navigation destination using only the shared view model.
 */
package com.fenneria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.fenneria.AppViewModel
import com.fenneria.ui.screens.chat.ChatScreen

class ChatComposable(
    private val vm: AppViewModel
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Entry arguments are ignored, and no back callback is passed.
        ChatScreen(vm)
    }
}
