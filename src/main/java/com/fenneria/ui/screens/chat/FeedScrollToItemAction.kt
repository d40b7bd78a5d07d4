/*
 * Coroutine body for launch that animates the list state to item index idx, suspending until the
 * animated scroll finishes.
 */
package com.fenneria.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class FeedScrollToItemAction(
    val listState: LazyListState,
    val idx: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(idx)
    }
}
