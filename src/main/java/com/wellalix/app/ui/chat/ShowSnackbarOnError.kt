/*
 * Result callback taking a success flag and a message; only failures surface, as a snackbar
 * launched in the supplied scope.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * no-op on success; on error show snack.
 */
internal class ShowSnackbarOnError(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, err: String) {
        if (ok) return
        scope.launch { snackbarHostState.showSnackbar(err) }
    }
}
