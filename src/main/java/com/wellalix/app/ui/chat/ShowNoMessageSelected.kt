/*
 * Shows a fixed snackbar saying no message was selected for forwarding.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

private suspend fun sbEmpty(host: SnackbarHostState) {
    host.showSnackbar("Не выбрано сообщение для пересылки")
}
