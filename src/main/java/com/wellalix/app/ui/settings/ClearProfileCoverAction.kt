/*
 * Builds a click handler that asks the view model to clear the profile cover and mirrors progress,
 * success and failure in the caller's shared Compose states.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.auth.AuthViewModel

internal fun clearProfileCoverAction(
    authViewModel: AuthViewModel,
    profileCoverUrl: MutableState<String?>,
    coverUploading: MutableState<Boolean>,
    error: MutableState<String>,
    saved: MutableState<Boolean>
): () -> Unit = {
    if (!profileCoverUrl.value.isNullOrBlank()) {
        // Nothing runs when no cover is set; otherwise the spinner flag goes on and the old error
        // is cleared before the request, and the callback always turns the spinner off.
        coverUploading.value = true
        error.value = ""
        authViewModel.clearProfileCover { success, msg ->
            coverUploading.value = false
            if (success) {
                profileCoverUrl.value = null
                saved.value = true
            } else {
                // A null or blank message falls back to a fixed text, so a failure never leaves
                // the error empty.
                error.value = msg.orEmpty().ifBlank { "Не удалось сбросить обложку" }
            }
        }
    }
}
