package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that upserts updated messages of the open chat.
 */
internal class MessageUpsertCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<MessageDto> {
    override suspend fun emit(value: MessageDto) {
        if (value.chatId == viewModel.chatId) {
            // Edits are only upserted: no echo cleanup, read marking or presence change.
            viewModel.upsertMessage(viewModel.decryptIfNeeded(value))
        }
    }
}
