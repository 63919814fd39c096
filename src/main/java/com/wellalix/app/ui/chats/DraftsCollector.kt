package com.wellalix.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the text drafts per chat into the view model. */
internal class DraftsCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<Map<Long, String>> {
    override suspend fun emit(value: Map<Long, String>) {
        // The whole map is replaced, so a chat missing from value loses its draft.
        viewModel._drafts.value = value
    }
}
