/*
 * Shows a snackbar saying the recording was cancelled, suspending until it is dismissed.
 */
package com.wellalix.app.ui.chat

internal suspend fun showRecordCancelledHint(snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    snackbarHostState.showSnackbar("Запись отменена")
}
