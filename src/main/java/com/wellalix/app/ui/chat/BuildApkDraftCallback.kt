/*
 * Result handler that shows the reported text in a snackbar, for success and failure alike, since
 * the flag is unused.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BuildApkDraftCallback(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : ((Boolean, String) -> Unit) {
    override fun invoke(success: Boolean, text: String) {
        // showSnackbar suspends until dismissed, so it runs in a launched coroutine and invoke
        // returns at once.
        scope.launch {
            snackbarHostState.showSnackbar(text)
        }
    }
}
