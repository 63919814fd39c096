/*
 * Shows the given text in a snackbar; the Boolean argument is not read.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TextSnackbarHandler(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (Boolean, String) -> Unit {
    override fun invoke(flag: Boolean, text: String) {
        // showSnackbar suspends until the snackbar is dismissed, so it runs in a new coroutine on
        // the scope.
        scope.launch { snackbarHostState.showSnackbar(text) }
    }
}
