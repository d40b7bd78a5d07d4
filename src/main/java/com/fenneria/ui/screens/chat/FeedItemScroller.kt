package com.fenneria.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import com.fenneria.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrolls the feed to the message with the given id, if it is loaded. */
internal class FeedItemScroller(
    val feed: List<ChatMessage>,
    val scope: CoroutineScope,
    val listState: LazyListState,
) : (Int) -> Unit {
    override fun invoke(id: Int) {
        // A message not loaded in feed gives -1, so no scroll happens.
        val idx = feed.indexOfFirst { it.id == id }
        if (idx >= 0) {
            // Runs in a new coroutine, so invoke returns before the scroll ends.
            scope.launch(block = FeedScrollToItemAction(listState, idx))
        }
    }
}
