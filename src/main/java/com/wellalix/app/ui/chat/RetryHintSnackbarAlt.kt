/*
 * Shows the resend notice as a snackbar; calling it suspends until showSnackbar returns.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

private class RetryHintSnackbarAlt(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("Повторная отправка…")
    }
}
