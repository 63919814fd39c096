package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class ResetAudioAction(
    private val draftState: MutableState<VideoEditorDraft>,
) : () -> Unit {
    /**
     * Clears only the music selection; muteOriginal and musicVolume stay as they are.
     */
    override fun invoke() {
        setDraft(
            draftState,
            draftValue(draftState).copy(
                musicId = null,
            ),
        )
    }
}
