/*
 * Shows the exception's message in a snackbar, or fixed text when it is null.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCameraError(snackbar: SnackbarHostState, e: Exception) {
    snackbar.showSnackbar(e.message ?: "Не удалось открыть камеру")
}
