package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ResetEmailChangeHandler(
    private val viewModel: AuthViewModel,
    private val email: MutableState<String>,
    private val error: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        // The field keeps the raw text; the view model gets a trimmed copy.
        email.value = text
        viewModel.resetEmail = text.trim()
        error.value = ""
    }
}
