/*
 * Runs the forgot-password send step. A blank email only sets an error. Otherwise loading stays
 * true until forgotPassword's callback, which either calls onCodeSent or stores the message.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ForgotPasswordSendCode(
    private val viewModel: AuthViewModel,
    private val email: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val onCodeSent: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (email.value.isBlank()) {
            error.value = "Введите email"
            return
        }
        loading.value = true
        viewModel.forgotPassword(email.value.trim()) { success, message ->
            loading.value = false
            // A null message is stored as an empty string.
            if (success) onCodeSent() else error.value = message.orEmpty()
        }
    }

}
