/*
 * Shows one fixed snackbar text, suspending the caller until that snackbar is dismissed or times
 * out.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

private class PrivateChatTransferSnackbar(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("Перевод доступен в личном чате")
    }
}
