/*
 * Lets non-suspending code post a snackbar message through a (String) -> Unit callback tied to a
 * scope.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class QueuedMessageSnackbar(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Cancelling the scope also cancels snackbars that are still waiting or showing.
        scope.launch { snackbarHostState.showSnackbar(msg) }
    }
}
