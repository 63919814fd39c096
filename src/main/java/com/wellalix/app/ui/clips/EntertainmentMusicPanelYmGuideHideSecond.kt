/*
 * A second dismiss handler that also hides the guide by clearing the same flag.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class EntertainmentMusicPanelYmGuideHideSecond(
    private val showYmGuide: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showYmGuide.value = false
    }
}
