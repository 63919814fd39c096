/*
 * Holds one message and shows it on the snackbar host each time invoke is awaited.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

private class PresetMessageSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val msg: String,
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(msg)
    }
}
