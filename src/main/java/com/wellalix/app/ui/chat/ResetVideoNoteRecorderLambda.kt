/*
 * Puts all video note recorder UI state back to idle in one call: it hides the recorder, clears
 * the auto-start, external-stop and recording flags, and zeroes the start time.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ResetVideoNoteRecorderLambda(
    private val viewModel: ChatViewModel,
    private val showVideoNoteRecorder: MutableState<Boolean>,
    private val videoNoteAutoStart: MutableState<Boolean>,
    private val videoNoteExternalStop: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val recordingStartedAt: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        showVideoNoteRecorder.value = false
        videoNoteAutoStart.value = false
        videoNoteExternalStop.value = false
        recording.value = false
        recordingStartedAt.longValue = 0L
        // The view model's recording activity is updated with null and false only after the local
        // flags are cleared.
        viewModel.setRecordingActivity(null, false)
    }
}
