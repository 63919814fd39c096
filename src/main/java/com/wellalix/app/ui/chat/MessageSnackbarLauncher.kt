/*
 * Wraps snackbar display as a plain (String) -> Unit callback for callers that cannot suspend.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageSnackbarLauncher(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Returns at once, while the launched coroutine waits behind any snackbar already showing.
        scope.launch { snackbarHostState.showSnackbar(msg) }
    }
}
