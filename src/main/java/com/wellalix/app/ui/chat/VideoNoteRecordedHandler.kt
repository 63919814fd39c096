/*
 * Handles a finished video-note recording. When called with the recorded file, it first resets the
 * recorder and recording state and turns off recording activity in the view model. It then
 * launches a coroutine that uploads the file as a video note. The shared uploadingMedia flag is
 * set for the length of the upload.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.MessageDto

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VideoNoteRecordedHandler(
    private val viewModel: ChatViewModel,
    private val scope: CoroutineScope,
    private val showVideoNoteRecorder: MutableState<Boolean>,
    private val videoNoteAutoStart: MutableState<Boolean>,
    private val videoNoteExternalStop: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val recordingStartedAt: MutableLongState,
    private val snackbarHostState: SnackbarHostState,
    private val uploadingMedia: MutableState<Boolean>,
    private val replyingTo: MutableState<MessageDto?>,
) : (File) -> Unit {
    override fun invoke(file: File) {
        // The reset runs synchronously before the upload starts, so the recorder UI closes and the
        // timer resets even if sending fails or is slow.
        showVideoNoteRecorder.value = false
        videoNoteAutoStart.value = false
        videoNoteExternalStop.value = false
        recording.value = false
        recordingStartedAt.longValue = 0L
        viewModel.setRecordingActivity(null, active = false)
        // The reply target is read inside the coroutine, at send time, not when the handler is
        // called.
        scope.launch {
            uploadingMedia.value = true
            try {
                viewModel.sendMediaFile(
                    file = file,
                    mimeType = "video/mp4",
                    fileName = file.name,
                    replyToId = replyingTo.value?.id,
                    durationLabel = "Видеосообщение",
                    asVideoNote = true,
                    messageType = "video_note",
                )
                // The reply target is cleared only after a successful send, so a failed send
                // leaves it set.
                replyingTo.value = null
            } catch (e: Exception) {
                snackbarHostState.showSnackbar(e.message ?: "Ошибка отправки кружка")
            } finally {
                // Runs after success, error or cancellation, so uploadingMedia is reset in each
                // case.
                uploadingMedia.value = false
            }
        }
    }
}
