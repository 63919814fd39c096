/*
 * Returns a Float callback that copies the draft with wave2 set to each received value.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

@Suppress("NOTHING_TO_INLINE")
internal inline fun DraftWave2Changed(draft: MutableState<VideoEditorDraft>): (Float) -> Unit = @Suppress("NOTHING_TO_INLINE") { f3 ->
    draft.value = draft.value.copy(wave2 = f3)
}
