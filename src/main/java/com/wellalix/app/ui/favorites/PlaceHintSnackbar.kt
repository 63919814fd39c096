/*
 * Displays a single fixed hint string in the snackbar; the scope argument goes unused and the call
 * suspends until dismissal.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class PlaceHintSnackbar(
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar("Погода / курс / место — из скрепки в чате")
    }
}
