/*
 * A dismiss handler that hides the guide by setting its visibility flag to false.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class EntertainmentMusicPanelYmGuideHideFirst(
    private val showYmGuide: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showYmGuide.value = false
    }
}
