/*
 * Reacts to a chat-deleted event for the open chat by storing a reason text and then raising the
 * force-leave flag; events for other chats are ignored.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.ws.ChatDeletedEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ChatDeletedCollector(private val viewModel: ChatViewModel) : FlowCollector<ChatDeletedEvent> {
    override suspend fun emit(value: ChatDeletedEvent) {
        if (value.chatId == viewModel.chatId) {
            viewModel._forceLeaveReason.value = "Чат удалён"
            viewModel._forceLeave.value = true
        }
    }
}
