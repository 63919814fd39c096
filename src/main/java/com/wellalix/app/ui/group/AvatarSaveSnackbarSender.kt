/*
 * A string callback that shows each message as a snackbar, starting one coroutine per call in the
 * supplied scope.
 */
package com.wellalix.app.ui.group

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AvatarSaveSnackbarSender(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(msg: String) {
        scope.launch { snack.showSnackbar(msg) }
    }
}
