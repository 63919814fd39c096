/*
 * Suspends while showing the given text in the host's snackbar.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

private suspend fun sb(host: SnackbarHostState, msg: String) {
    host.showSnackbar(msg)
}
