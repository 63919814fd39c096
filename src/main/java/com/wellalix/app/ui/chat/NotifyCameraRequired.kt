package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

/** Показывает Snackbar про запрос камеры. */
suspend fun notifyCameraRequired(snackbarHostState: SnackbarHostState) {
    // Suspends the caller until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("Нужен доступ к камере")
}
