/*
 * Suspend block that posts text to a channel, optionally as a reply, then merges the returned
 * message into the message list.
 */
package com.fenneria.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.ChatMessage
import kotlinx.coroutines.CoroutineScope

internal class TextSender(
    val vm: AppViewModel,
    val t: String,
    val channel: String,
    val replyId: Int?,
    val messages: MutableState<List<ChatMessage>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Exceptions are caught, so a failed send leaves messages untouched.
        runCatching {
            vm.api.postChat(t, channel = channel, replyToId = replyId)
        }.onSuccess { sent ->
            messages.value = mergeMessages(messages.value, listOf(sent))
        }
    }
}
