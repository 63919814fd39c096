/*
 * Stores a group-call-started event as the incoming group call, but only when its chat id matches
 * this view model's chat; events for other chats are dropped.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.ws.GroupCallStartedEvent
import kotlinx.coroutines.flow.FlowCollector

internal class GroupCallStartedCollector(private val viewModel: ChatViewModel) : FlowCollector<GroupCallStartedEvent> {
    override suspend fun emit(value: GroupCallStartedEvent) {
        if (value.chatId == viewModel.chatId) {
            viewModel._incomingGroupCall.value = value
        }
    }
}
