package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows [msg] in a snackbar on success and on error alike.
 */
internal class ShowSnackbarOnResult(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (Boolean, String) -> Unit {
    /**
     * Does not read ok; both outcomes display the same message.
     */
    override fun invoke(ok: Boolean, msg: String) {
        // Launched because showSnackbar suspends until the snackbar is dismissed.
        scope.launch { snackbarHostState.showSnackbar(msg) }
    }
}
