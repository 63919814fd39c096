/*
 * Ensures a message is loaded through the view model, finds its position, scrolls the list there
 * and marks it highlighted. A failed load or lookup shows a snackbar instead.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun scrollToTargetMessage(
    viewModel: ChatViewModel,
    targetId: Long,
    snackbarHostState: SnackbarHostState,
    listState: LazyListState,
    highlightMessageId: MutableState<Long?>
) {
    if (!viewModel.ensureMessageLoaded(targetId)) {
        snackbarHostState.showSnackbar("Сообщение не найдено")
        return
    }
    delay(48)
    val msgs = viewModel.messages.value
    val idx = msgs.indexOfFirst { it.id == targetId }
    if (idx < 0) {
        snackbarHostState.showSnackbar("Сообщение не найдено")
        return
    }
    val older = viewModel.loadingOlder.value
    // While older messages are loading, the list index is shifted by one, so message index 3
    // scrolls to list item 4.
    val listIdx = idx + if (older) 1 else 0
    runCatching { listState.animateScrollToItem(listIdx) }
    // The highlight is set even when the animated scroll fails, because runCatching discards the
    // error.
    highlightMessageId.value = targetId
}
