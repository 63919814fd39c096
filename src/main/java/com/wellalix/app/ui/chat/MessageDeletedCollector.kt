/*
 * Handles a message deletion for the open chat by filtering that id out of the on-screen list,
 * then removing it from the cache.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.ws.MessageDeletedEvent
import kotlinx.coroutines.flow.FlowCollector

internal class MessageDeletedCollector(private val viewModel: ChatViewModel) : FlowCollector<MessageDeletedEvent> {
    override suspend fun emit(value: MessageDeletedEvent) {
        if (value.chatId == viewModel.chatId) {
            viewModel._messages.value = viewModel._messages.value.filter { it.id != value.messageId }
            // The cache removal uses only the message id, not the chat id.
            viewModel.chatRepo.deleteCachedMessage(value.messageId)
        }
    }
}
