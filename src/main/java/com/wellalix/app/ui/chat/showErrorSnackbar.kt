/*
 * Suspends while err is shown as a plain snackbar message with no action.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    err: String,
) {
    snackbarHostState.showSnackbar(err)
}
