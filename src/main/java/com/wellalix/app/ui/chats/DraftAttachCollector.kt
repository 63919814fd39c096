package com.wellalix.app.ui.chats

import com.wellalix.app.media.DraftAttachInfo
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the draft attachments per chat into the view model. */
internal class DraftAttachCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<Map<Long, DraftAttachInfo>> {
    override suspend fun emit(value: Map<Long, DraftAttachInfo>) {
        // The whole map is replaced, so a chat missing from value shows no draft attachment.
        viewModel._draftAttach.value = value
    }
}
