package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

/** Показывает Snackbar с сообщением об ошибке открытия камеры. */
suspend fun notifyCameraOpenFailed(snackbarHostState: SnackbarHostState, e: Exception) {
    // A null exception message falls back to fixed text; suspends until dismissed.
    snackbarHostState.showSnackbar(e.message ?: "Не удалось открыть камеру")
}
