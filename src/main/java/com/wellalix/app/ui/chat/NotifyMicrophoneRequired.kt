/*
 * Shows a fixed microphone-access message through the given snackbar host.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

/** Показывает Snackbar про запрос микрофона. */
suspend fun notifyMicrophoneRequired(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("Нужен доступ к микрофону")
}
