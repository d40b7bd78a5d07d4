/*
 * Callback that opens a message author's profile by setting the profile target to that user's id.
 */
package com.fenneria.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.fenneria.data.ChatMessage
import com.fenneria.ui.components.ProfileTarget

internal class ShowProfileAction(
    val message: ChatMessage,
    val profileTarget: MutableState<ProfileTarget?>,
) : () -> Unit {
    override fun invoke() {
        profileTarget.value = ProfileTarget(message.user.id)
    }
}
