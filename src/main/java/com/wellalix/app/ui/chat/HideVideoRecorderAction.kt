/*
 * Callback that hides the video recorder by clearing its shared visibility state.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class HideVideoRecorderAction(
    private val showVideoRecorder: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showVideoRecorder.value = false
    }
}
