/*
 * Shows a snackbar saying the microphone is silent and to wait a second after a call.
 */
package com.wellalix.app.ui.chat

internal suspend fun showMicBusyHint(snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    snackbarHostState.showSnackbar("Микрофон молчит — после звонка подождите секунду и запишите снова")
}
