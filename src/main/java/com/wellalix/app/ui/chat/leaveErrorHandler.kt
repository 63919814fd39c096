/*
 * Turns a String error from leaving into a coroutine, launched on scope, that shows that text in a
 * snackbar.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun leaveErrorHandler(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): (String) -> Unit =
    { err -> scope.launch { showErrorSnackbar(snackbarHostState, err) } }
