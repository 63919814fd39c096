/*
 * Shows any message in the snackbar without blocking the caller, by launching the suspending
 * showSnackbar call in the given scope.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShowMessageAction(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        scope.launch { snackbar.showSnackbar(msg) }
    }
}
