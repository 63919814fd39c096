package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ResetPasswordChangeHandler(
    private val password: MutableState<String>,
    private val error: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        password.value = it
        // Stored untrimmed, unlike email; any edit clears the error message.
        error.value = ""
    }
}
