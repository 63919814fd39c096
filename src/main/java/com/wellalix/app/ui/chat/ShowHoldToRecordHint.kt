/*
 * Shows a snackbar telling the user to hold to record a voice message.
 */
package com.wellalix.app.ui.chat

internal suspend fun showHoldToRecordHint(snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    snackbarHostState.showSnackbar("Удерживайте для записи голосового")
}
