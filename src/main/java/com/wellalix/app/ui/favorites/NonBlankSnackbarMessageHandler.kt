/*
 * Snackbar callback that ignores ok and drops blank messages.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NonBlankSnackbarMessageHandler(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        // The blank check runs inside the launched coroutine, so one launches even for blank text.
        scope.launch { if (msg.isNotBlank()) snackbar.showSnackbar(msg) }
    }
}
