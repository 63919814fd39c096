/*
 * Shows a snackbar saying the audio could not be recorded.
 */
package com.wellalix.app.ui.chat

internal suspend fun showRecordFailedHint(snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    snackbarHostState.showSnackbar("Не удалось записать аудио")
}
