package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class BooleanToggleAction(
    private val draftState: MutableState<VideoEditorDraft>,
) : Function1<Boolean, Unit> {
    /**
     * Sets only muteOriginal (the switch shows the original audio as on); other draft fields are copied unchanged.
     */
    override fun invoke(enabled: Boolean) {
        setDraft(draftState, draftValue(draftState).copy(muteOriginal = !enabled))
    }
}
