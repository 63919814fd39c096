/*
 * Used as the result of a disposable effect: on dispose it stores the draft text and the draft
 * attachments.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import android.net.Uri
import androidx.compose.runtime.State

import com.wellalix.app.media.DraftAttachStore

class DraftSaveOnDispose(
	private val viewModel: ChatViewModel,
	private val store: DraftAttachStore,
	private val id: Long,
	private val latestDraftReady: State<Boolean>,
	private val latestInputText: State<String>,
	private val latestDraftAttach: State<List<Uri>>,
) : DisposableEffectResult {
	/**
	 * Each State is read here, at dispose time, so the values saved are the latest ones and not
	 * those captured when the object was built.
	 */
	override fun dispose() {
		// The text is saved only once the draft is ready; the attachment list is queued for id
		// either way, even when it is empty.
		if (latestDraftReady.value) viewModel.saveDraft(latestInputText.value)
		store.enqueueSave(id, latestDraftAttach.value)
	}
}
