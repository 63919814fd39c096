/*
 * Shows a fixed snackbar prompt. Callers must be in a coroutine, since invoke suspends until
 * dismissal.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

internal class PrivateChatSnackbar(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("Перевод доступен в личном чате")
    }
}
