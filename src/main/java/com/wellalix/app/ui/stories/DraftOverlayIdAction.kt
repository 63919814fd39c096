/*
 * Returns an action that swaps in a draft copy whose overlayMusicId becomes the given id.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

@Suppress("NOTHING_TO_INLINE")
internal inline fun DraftOverlayIdAction(id: String, draft: MutableState<VideoEditorDraft>): () -> Unit = @Suppress("NOTHING_TO_INLINE") { draft.value = draft.value.copy(overlayMusicId = id) }
