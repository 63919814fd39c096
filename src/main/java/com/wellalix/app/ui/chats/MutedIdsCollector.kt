package com.wellalix.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the muted chat ids into the view model. */
internal class MutedIdsCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<Set<Long>> {
    override suspend fun emit(value: Set<Long>) {
        // The whole set is replaced, so ids missing from value are no longer muted.
        viewModel._mutedChatIds.value = value
    }
}
