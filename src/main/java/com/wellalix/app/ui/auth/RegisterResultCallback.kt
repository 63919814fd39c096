/*
 * Handles a registration result. It clears the loading flag and runs onLoggedIn on success;
 * otherwise it shows the message, using an empty string when it is null.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class RegisterResultCallback(
    private val onLoggedIn: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, msg: String?) {
        loading.value = false
        if (ok) {
            onLoggedIn()
        } else {
            error.value = msg.orEmpty()
        }
    }
}
