/*
 * Shows one fixed hint text in the snackbar when invoked, ignoring the scope argument and
 * suspending until it is dismissed.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class OpenChatHintSnackbar(
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar("Откройте чат — QPay из 📎 → QPay")
    }
}
