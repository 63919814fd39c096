/*
 * Returns a Float callback that copies the draft with thumbnailFps set to each received value,
 * unchanged.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

@Suppress("NOTHING_TO_INLINE")
internal inline fun DraftThumbnailFpsChanged(draft: MutableState<VideoEditorDraft>): (Float) -> Unit = @Suppress("NOTHING_TO_INLINE") { f ->
    draft.value = draft.value.copy(thumbnailFps = f)
}
