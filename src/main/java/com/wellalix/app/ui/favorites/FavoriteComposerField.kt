/*
 * Connects a text composer to state held by the caller. Typing writes into inputText, and the
 * keyboard's send action trims the text and passes it to the view model. When the result callback
 * reports success, the field is cleared. On failure, the callback's message is shown in a
 * snackbar.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.wellalix.app.ui.components.CeComposerField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun FavoriteComposerField(
    viewModel: FavoritesViewModel,
    inputText: MutableState<String>,
    busy: State<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
) {
    CeComposerField(
        inputText.value,
        { inputText.value = it },
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 11.dp),
        enabled = !busy.value,
        placeholder = "Сообщение",
        maxLines = 5,
        onImeSend = {
            val text = inputText.value.trim()
            if (text.isNotBlank() && !busy.value) {
                // Sending is skipped for blank text or while busy, so repeated send presses during
                // a request are ignored.
                viewModel.sendText(text) { ok, message ->
                    if (ok) inputText.value = ""
                    // showSnackbar suspends, so the failure message is shown from a coroutine in
                    // the caller's scope.
                    scope.launch {
                        if (!ok) snackbar.showSnackbar(message)
                    }
                }
            }
        },
    )
}
