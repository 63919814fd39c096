/*
 * Shows a snackbar saying the microphone is silent and asking the user to wait after a call, then
 * record again.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMicSilentWarning(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar(
        "Микрофон молчит — после звонка подождите секунду и запишите снова",
    )
}
