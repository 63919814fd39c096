/*
 * Suspending callback that shows a snackbar saying microphone access is needed; its scope argument
 * is ignored.
 */
package com.wellalix.app.ui.group

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class MicPermissionSnack(
    private val snack: SnackbarHostState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snack.showSnackbar("Нужен доступ к микрофону")
    }
}
