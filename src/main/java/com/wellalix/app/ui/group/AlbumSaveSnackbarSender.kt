/*
 * Turns each message into a snackbar by launching a coroutine in the given scope, because
 * showSnackbar suspends until the snackbar is dismissed.
 */
package com.wellalix.app.ui.group

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AlbumSaveSnackbarSender(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(msg: String) {
        scope.launch { snack.showSnackbar(msg) }
    }
}
