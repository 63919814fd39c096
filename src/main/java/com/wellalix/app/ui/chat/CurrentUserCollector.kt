package com.wellalix.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that stores the current user id when it is known.
 */
internal class CurrentUserCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        // A null emission keeps the last known id instead of clearing it.
        if (value != null) viewModel._currentUserId.value = value
    }
}
