package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.ChatDto
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that applies chat metadata updates for the open chat.
 */
internal class ChatMetaCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<ChatDto> {
    override suspend fun emit(value: ChatDto) {
        // Metadata for other chats arrives on the same flow and is ignored.
        if (value.id == viewModel.chatId) {
            viewModel.applyChatMeta(value)
        }
    }
}
