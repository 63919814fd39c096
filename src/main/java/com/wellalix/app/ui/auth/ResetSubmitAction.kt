/*
 * Validates the reset form in order, email first and then code and password, stopping with an
 * error message at the first failure. Otherwise it sets loading and calls viewModel.resetPassword
 * with a ResetResultHandler that clears loading again.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ResetSubmitAction(
    private val viewModel: AuthViewModel,
    private val email: MutableState<String>,
    private val error: MutableState<String>,
    private val code: MutableState<String>,
    private val password: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val onDone: () -> Unit,
    private val info: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Runs before validation, so the trimmed email reaches the view model even when a check
        // below fails.
        viewModel.resetEmail = email.value.trim()
        if (email.value.isBlank()) {
            error.value = "Укажите email"
            return
        }
        // For example, code "12345" fails even with the password "secret1".
        if (code.value.length != 6 || password.value.length < 6) {
            error.value = "Код 6 цифр и пароль от 6 символов"
            return
        }
        loading.value = true
        viewModel.resetPassword(
            code.value,
            password.value,
            ResetResultHandler(onDone, loading, info, error),
        )
    }
}
