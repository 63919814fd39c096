/*
 * Puts one constant hint message in the snackbar each time it runs, ignoring its scope and
 * suspending until dismissed.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class PollHintSnackbar(
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar("Заполните опрос и отправьте как заметку")
    }
}
