/*
 * Applies a read receipt for the open chat by advancing the read watermark and marking the current
 * user's messages with ids up to the receipt's id as read.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.ws.MessageReadEvent
import kotlinx.coroutines.flow.FlowCollector

internal class MessageReadCollector(private val viewModel: ChatViewModel) : FlowCollector<MessageReadEvent> {
    override suspend fun emit(value: MessageReadEvent) {
        if (value.chatId != viewModel.chatId) return
        // maxOf stops an older receipt from moving the watermark back, so 50 then 40 leaves 50.
        viewModel.lastReadUpToId = maxOf(viewModel.lastReadUpToId, value.messageId)
        viewModel._messages.value = viewModel._messages.value.map { m ->
            val myId = viewModel._currentUserId.value
            // Own messages with negative ids are local and unsent, so no event marks them read.
            if (m.senderId == myId && m.id >= 0L && m.id <= value.messageId) {
                // Private chats use a count of 1; other chats keep the existing count but at least
                // 1, so 0 becomes 1 and 3 stays 3.
                val addRead = if (viewModel._isPrivate.value) 1 else maxOf(m.readCount, 1)
                m.copy(
                    isRead = true,
                    readCount = addRead,
                    channelViewCount = maxOf(m.channelViewCount ?: 0, addRead),
                )
            } else m
        }
    }
}
