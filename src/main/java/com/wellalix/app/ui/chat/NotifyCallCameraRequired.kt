package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

/** Показывает Snackbar про запрос камеры для видеозвонка. */
suspend fun notifyCallCameraRequired(snackbarHostState: SnackbarHostState) {
    // Calls on the same host state are shown one after another.
    snackbarHostState.showSnackbar("Нужен доступ к камере для видеозвонка")
}
