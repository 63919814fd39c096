package com.wellalix.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the archived chat ids into the view model. */
internal class ArchivedIdsCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<Set<Long>> {
    override suspend fun emit(value: Set<Long>) {
        // The whole set is replaced, so an empty set leaves no chat archived.
        viewModel._archivedChatIds.value = value
    }
}
