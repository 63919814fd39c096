/*
 * Handles a finished regular video recording. It hides the recorder, then uploads the file in a
 * coroutine as an ordinary video message rather than a video note. It sets uploadingMedia while
 * sending and shows the error message in a snackbar on failure.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.MessageDto

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VideoRecordedHandler(
    private val scope: CoroutineScope,
    private val showVideoRecorder: MutableState<Boolean>,
    private val viewModel: ChatViewModel,
    private val snackbarHostState: SnackbarHostState,
    private val uploadingMedia: MutableState<Boolean>,
    private val replyingTo: MutableState<MessageDto?>,
) : (File) -> Unit {
    override fun invoke(file: File) {
        // Unlike the video-note handler, this resets only the recorder visibility; it does not
        // touch the recording timer or activity state.
        showVideoRecorder.value = false
        scope.launch {
            uploadingMedia.value = true
            try {
                viewModel.sendMediaFile(
                    file = file,
                    mimeType = "video/mp4",
                    fileName = file.name,
                    replyToId = replyingTo.value?.id,
                    durationLabel = "Видео",
                    asVideoNote = false,
                    messageType = "video",
                )
                // Dropped only after a successful send; on failure the reply target stays set.
                replyingTo.value = null
            } catch (e: Exception) {
                snackbarHostState.showSnackbar(e.message ?: "Ошибка отправки видео")
            } finally {
                uploadingMedia.value = false
            }
        }
    }
}
