/*
 * Callback that, when invoked, makes its captured message the current value of the action-target
 * state.
 */
package com.fenneria.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.fenneria.data.ChatMessage

internal class ActionTargetSetter(
    val message: ChatMessage,
    val actionTarget: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        actionTarget.value = message
    }
}
