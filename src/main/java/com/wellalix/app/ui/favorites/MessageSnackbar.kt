/*
 * Shows the message given at construction in the snackbar, ignoring its scope argument and
 * suspending until the snackbar is dismissed.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class MessageSnackbar(
    private val snackbar: SnackbarHostState,
    private val msg: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar(msg)
    }
}
