/*
 * Shows one fixed message in the given snackbar host.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCopiedMessage(snackbarHostState: SnackbarHostState) {
	snackbarHostState.showSnackbar("Скопировано")
}
