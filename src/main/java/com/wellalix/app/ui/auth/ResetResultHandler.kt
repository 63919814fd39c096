/*
 * Completion callback for resetPassword: it always clears loading first, then either sets info and
 * calls onDone on success or copies the message into error.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ResetResultHandler(
    private val onDone: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val info: MutableState<String>,
    private val error: MutableState<String>,
) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, msg: String?) {
        loading.value = false
        if (success) {
            // A null or blank message falls back to the built-in text.
            info.value = msg.orEmpty().ifBlank { "Пароль обновлён" }
            onDone()
        } else {
            error.value = msg.orEmpty()
        }
    }
}
