package com.wellalix.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector

/** Flushes pending messages into the chat list, then reloads the chats. */
internal class PendingFlushCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<Unit> {
    /**
     * The flush completes before the chat list is reloaded.
     */
    override suspend fun emit(value: Unit) {
        viewModel.chatRepo.flushPending({ _, msg ->
            viewModel.applyIncomingToList(msg)
        })
        // This reload runs only after flushPending returns, so it follows the flushed messages.
        viewModel.loadChats()
    }
}
