/*
 * Shows a constant hint text in the snackbar on each call; the scope argument is unused and the
 * call suspends until dismissal.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class TextHintSnackbar(
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar("Добавьте текст — заметка сохранится в Избранном")
    }
}
