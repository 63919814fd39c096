/*
 * Marks a view-once message in the open chat as opened by clearing its media URL, while the
 * message stays in the list and all other messages are left unchanged.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.ws.ViewOnceOpenedEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ViewOnceOpenedCollector(private val viewModel: ChatViewModel) : FlowCollector<ViewOnceOpenedEvent> {
    override suspend fun emit(value: ViewOnceOpenedEvent) {
        if (value.chatId != viewModel.chatId) return
        viewModel._messages.value = viewModel._messages.value.map {
            if (it.id == value.messageId) it.copy(mediaUrl = null, viewOnceOpened = true) else it
        }
    }
}
