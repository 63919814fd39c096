package com.wellalix.app.ui.chat

import com.wellalix.app.data.ws.ChatDeletedEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Also takes a ChatDeletedEvent; only the leave reason differs from ChatDeletedCollector.
 */
internal class RemovedFromChatCollector(private val viewModel: ChatViewModel) : FlowCollector<ChatDeletedEvent> {
    override suspend fun emit(value: ChatDeletedEvent) {
        if (value.chatId == viewModel.chatId) {
            viewModel._forceLeaveReason.value = "Вас исключили из чата"
            viewModel._forceLeave.value = true
        }
    }
}
