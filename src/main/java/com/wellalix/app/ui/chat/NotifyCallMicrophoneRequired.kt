package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

/** Показывает Snackbar про запрос микрофона для звонка. */
suspend fun notifyCallMicrophoneRequired(snackbarHostState: SnackbarHostState) {
    // Suspends the caller until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("Нужен доступ к микрофону для звонка")
}
