package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

/** Выводит текст ошибки записи в Snackbar. */
suspend fun showErrorSnackbar(snackbarHostState: SnackbarHostState, e: Exception) {
    // A null message falls back to fixed text; suspends until dismissed.
    snackbarHostState.showSnackbar(e.message ?: "Ошибка записи")
}
