/*
 * Writes the received float into the draft's music volume only, copying every other draft field
 * unchanged.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class DraftFloatChange(
    private val draftState: MutableState<VideoEditorDraft>,
) : Function1<Float, Unit> {
    override fun invoke(value: Float) {
        setDraft(draftState, draftValue(draftState).copy(musicVolume = value))
    }
}
