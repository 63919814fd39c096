/*
 * Snackbar callback that shows every message, whatever ok is and even if blank.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SnackbarMessageHandler(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        // Launching keeps invoke non-suspending, since showSnackbar suspends until the snackbar
        // closes.
        scope.launch { snackbar.showSnackbar(msg) }
    }
}
