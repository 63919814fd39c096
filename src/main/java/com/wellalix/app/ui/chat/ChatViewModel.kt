package com.wellalix.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that flushes pending outgoing messages on each emission, then reloads messages.
 */
private class FlushPendingCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Unit> {
    /**
     * Flushes the queue, then reloads the message list whether or not any send succeeded.
     */
    override suspend fun emit(value: Unit) {
        viewModel.chatRepo.flushPending(
            onSuccess = { localId, server ->
                if (server.chatId == viewModel.chatId) {
                    viewModel._pendingIds.value = viewModel._pendingIds.value - localId
                    viewModel._failedIds.value = viewModel._failedIds.value - localId

                    val existing = viewModel._messages.value.find { it.id == localId }
                    // The local copy may be absent, so existing can be null here.
                    val preserved = viewModel.preserveOutgoingRead(existing, viewModel.decryptIfNeeded(server))
                    val withoutLocal = viewModel._messages.value.filter { it.id != localId }
                    // The server copy may already be listed, for example from an earlier echo, so
                    // it is merged into that entry instead of appended, keeping ids unique.
                    val updated = if (withoutLocal.any { it.id == preserved.id }) {
                        withoutLocal.map { existing ->
                            if (existing.id == preserved.id) viewModel.preserveOutgoingRead(existing, preserved) else existing
                        }
                    } else {
                        withoutLocal + preserved
                    }

                    // Re-sorted because the server copy's createdAt can place it elsewhere.
                    viewModel._messages.value = updated.sortedBy { it.createdAt }
                    viewModel.publishToChatList(preserved)
                } else {
                    // Sends for other chats update only the chat list, not this screen.
                    viewModel.publishToChatList(server)
                }
            },
            onDrop = { localId, chatId ->
                if (chatId != viewModel.chatId) return@flushPending
                viewModel._pendingIds.value = viewModel._pendingIds.value - localId
                viewModel._failedIds.value = viewModel._failedIds.value + localId
            }
        )
        viewModel.loadMessages()
    }
}
