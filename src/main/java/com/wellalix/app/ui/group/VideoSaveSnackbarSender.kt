/*
 * Shows a message as a snackbar by launching a coroutine in the scope, since showSnackbar is a
 * suspending call.
 */
package com.wellalix.app.ui.group

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class VideoSaveSnackbarSender(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(msg: String) {
        scope.launch { snack.showSnackbar(msg) }
    }
}
