/*
 * Result callback taking a success flag and a message; the flag is not consulted, so the message
 * appears as a snackbar after every result.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows [msg] in a snackbar whatever the outcome.
 */
internal class ShowSnackbarOnSuccess(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        scope.launch {
            snackbarHostState.showSnackbar(msg)
        }
    }
}
