package com.wellalix.app.ui.chat

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.wellalix.app.media.DraftAttachStore

/** Saves [uris] as the chat's draft attachments and puts what the store kept (renumbered files) in [state]. */
internal class SaveDraftAttach(
    private val store: DraftAttachStore,
    private val chatId: Long,
    private val uris: List<Uri>,
    private val state: MutableState<List<Uri>>,
) {
    suspend operator fun invoke() {
        store.save(chatId, uris)
        // Reading back after saving makes state hold what the store kept for this chat.
        val restored = store.load(chatId)
        // Falls back to the given URIs when nothing could be restored.
        state.value = if (restored.isNotEmpty()) restored else uris
    }
}
