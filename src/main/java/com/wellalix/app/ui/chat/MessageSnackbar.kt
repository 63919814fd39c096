/*
 * A suspend function object that shows one fixed message in the given snackbar host and suspends
 * until showSnackbar returns.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class MessageSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val msg: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar(msg)
    }
}
