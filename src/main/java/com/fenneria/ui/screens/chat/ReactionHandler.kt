/*
 * Callback bound to one message that passes each reaction string to react, with this message's id,
 * the scope, view model and both list states.
 */
package com.fenneria.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.ChatMessage
import kotlinx.coroutines.CoroutineScope

internal class ReactionHandler(
    val message: ChatMessage,
    val scope: CoroutineScope,
    val vm: AppViewModel,
    val messages: MutableState<List<ChatMessage>>,
    val pinned: MutableState<List<ChatMessage>>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        react(scope, vm, messages, pinned, message.id, it)
    }
}
