/*
 * Launches a coroutine that scrolls the chat list to a pinned message and highlights it. Loading,
 * lookup and scrolling are left to scrollToTargetMessage.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun PinnedMessageScrollAction(
    pin: MessageDto,
    scope: CoroutineScope,
    pinnedMessageId: State<Long?>,
    viewModel: ChatViewModel,
    snackbarHostState: SnackbarHostState,
    listState: LazyListState,
    highlightMessageId: MutableState<Long?>
) {
    // The current pinned id takes precedence; the pin's own id is used only when that state holds
    // null.
    val targetId = pinnedMessageId.value ?: pin.id
    scope.launch {
        scrollToTargetMessage(
            viewModel = viewModel,
            targetId = targetId,
            snackbarHostState = snackbarHostState,
            listState = listState,
            highlightMessageId = highlightMessageId
        )
    }
}
