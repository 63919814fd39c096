/*
 * Snackbar callback that reports only failures; when ok is true nothing is shown.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PickFileMessageHandler(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        if (!ok) {
            // The message is passed through unchecked, blank or not.
            scope.launch { snackbar.showSnackbar(msg) }
        }
    }
}
