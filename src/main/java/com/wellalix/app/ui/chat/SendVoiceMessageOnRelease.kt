/*
 * Runs the same send as sendVoiceMessage: the voice file is uploaded as audio/mp4 with a body that
 * encodes its duration and with the reply target's id, and uploadingMedia stays true for the whole
 * attempt.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.ui.components.encodeVoiceBody
import com.wellalix.app.ui.components.probeDurationMs
import java.io.File

internal suspend fun sendVoiceMessageOnRelease(viewModel: ChatViewModel, file: File, snackbarHostState: androidx.compose.material3.SnackbarHostState, amps: List<Float>, uploadingMedia: androidx.compose.runtime.MutableState<Boolean>, replyingTo: androidx.compose.runtime.MutableState<com.wellalix.app.data.model.MessageDto?>, voicePreviewFile: androidx.compose.runtime.MutableState<File?>, voiceAmplitudes: androidx.compose.runtime.MutableState<List<Float>>) {
    uploadingMedia.value = true
    try {
        viewModel.sendMediaFile(
            file,
            "audio/mp4",
            file.name,
            replyingTo.value?.id,
            encodeVoiceBody(probeDurationMs(file.toURI().toString())),
            true,
            "voice",
        )
        // Reached only when the send returns normally, so a failed send keeps the reply target for
        // a retry.
        replyingTo.value = null
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: "Ошибка отправки голосового")
        // Put the recording back into the preview after a failed send
        voicePreviewFile.value = file
        voiceAmplitudes.value = amps
    } finally {
        // Runs after both success and failure, and on failure only once the snackbar is dismissed.
        uploadingMedia.value = false
    }
}
