/*
 * Runs on each view update and re-reads the draft's crop aspect to choose the player view's resize
 * mode.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class PlayerResizeModeUpdate(
    private val draftState: MutableState<VideoEditorDraft>,
) : Function1<PlayerView, Unit> {
    override fun invoke(view: PlayerView) {
        // The original aspect fits the whole frame inside the view; any other crop value zooms to
        // fill it and cuts off the edges.
        view.resizeMode =
            if (draftValue(draftState).cropAspect == "original") {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
    }
}
