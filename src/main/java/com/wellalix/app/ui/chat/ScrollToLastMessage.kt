/*
 * Animates the chat list to the index that lastMessageListIndex computes from the wait kind, the
 * current messages and the older-loading flag.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.wellalix.app.data.model.MessageDto

/** Прокручивает список в конец (index последнего сообщения по [lastMessageListIndex]). */
suspend fun scrollToLastMessage(
    listState: LazyListState,
    qubiWaitKind: String?,
    messages: State<List<MessageDto>>,
    loadingOlder: State<Boolean>,
) {
    // Suspends until the scroll animation finishes or is cancelled.
    listState.animateScrollToItem(lastMessageListIndex(qubiWaitKind, messages, loadingOlder))
}
