/*
 * Turns a scope and snackbar host into a (String) -> Unit callback usable outside coroutines.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class NonSuspendingMessageSnackbar(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Launching lets invoke return immediately, while showSnackbar suspends until the snackbar
        // goes away.
        scope.launch { snackbarHostState.showSnackbar(msg) }
    }
}
