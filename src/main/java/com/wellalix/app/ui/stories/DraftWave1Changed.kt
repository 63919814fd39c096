/*
 * Returns a Float callback that copies the draft with wave1 set to each received value.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

@Suppress("NOTHING_TO_INLINE")
internal inline fun DraftWave1Changed(draft: MutableState<VideoEditorDraft>): (Float) -> Unit = @Suppress("NOTHING_TO_INLINE") { f2 ->
    draft.value = draft.value.copy(wave1 = f2)
}
