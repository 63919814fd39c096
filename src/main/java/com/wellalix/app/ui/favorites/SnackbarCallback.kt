/*
 * Callback that shows each message it receives as a snackbar.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SnackbarCallback(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // showSnackbar suspends, so running it in a new coroutine lets invoke return at once.
        scope.launch { snackbar.showSnackbar(msg) }
    }
}
