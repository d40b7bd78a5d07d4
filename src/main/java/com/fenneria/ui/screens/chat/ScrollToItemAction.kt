/*
 * Launchable coroutine body that animates the lazy list to position idx, suspending until that
 * animated scroll has ended.
 */
package com.fenneria.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToItemAction(
    val listState: LazyListState,
    val idx: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(idx)
    }
}
