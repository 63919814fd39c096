/*
 * Turns a snackbar request into a fire-and-forget call. It launches showSnackbar in the given
 * scope, so non-suspending code can call it. The isError flag is accepted, but the text is shown
 * the same way either way.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SnackbarLauncher(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (Boolean, String) -> Unit {
    override fun invoke(isError: Boolean, text: String) {
        scope.launch { snackbarHostState.showSnackbar(text) }
    }
}
