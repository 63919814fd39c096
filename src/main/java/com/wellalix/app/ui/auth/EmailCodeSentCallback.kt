/*
 * Handles the result of an email-code request. It clears the loading flag, then either runs the
 * continuation or shows the message, with a null message becoming an empty error.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class EmailCodeSentCallback(
    private val onEmailCodeSent: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, msg: String?) {
        loading.value = false
        if (ok) {
            onEmailCodeSent()
        } else {
            error.value = msg.orEmpty()
        }
    }
}
