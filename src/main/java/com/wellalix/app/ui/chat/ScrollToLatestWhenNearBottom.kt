/*
 * Scrolls the chat list to its last item, but only when the bottom inset exceeds 48 dp, there are
 * messages, and the first visible item is already among the last five.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.MessageDto

internal suspend fun scrollToLatestWhenNearBottom(
    imeNavBottom: Dp,
    listState: LazyListState,
    messages: State<List<MessageDto>>
) {
    if (imeNavBottom <= 48.dp || messages.value.isEmpty()) return

    val info = listState.layoutInfo
    val lastIndex = info.totalItemsCount - 1
    if (lastIndex < 0) return

    // Only scroll if already within the last few items.
    val nearBottom = listState.firstVisibleItemIndex >= (info.totalItemsCount - 5).coerceAtLeast(0)
    if (!nearBottom) return

    runCatching { listState.animateScrollToItem(lastIndex) }
}
