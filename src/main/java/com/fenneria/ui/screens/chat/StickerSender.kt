/*
 * Suspend block that posts a sticker's url to a channel through the view model's API, replying to
 * the current reply target when one is set.
 */
package com.fenneria.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.ChatMessage
import com.fenneria.data.Sticker
import kotlinx.coroutines.CoroutineScope

internal class StickerSender(
    val vm: AppViewModel,
    val st: Sticker,
    val channel: String,
    val replyTarget: MutableState<ChatMessage?>,
    val messages: MutableState<List<ChatMessage>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed post is caught here, so messages and the reply target both stay unchanged.
        runCatching {
            vm.api.postChat("", st.url, "sticker", channel, replyTarget.value?.id)
        }.onSuccess { sent ->
            messages.value = mergeMessages(messages.value, listOf(sent))
            replyTarget.value = null
        }
    }
}
