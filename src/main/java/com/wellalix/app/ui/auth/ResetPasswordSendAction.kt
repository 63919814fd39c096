/*
 * Starts a resend of the reset code: it checks the email, sets resending, clears old messages,
 * then calls forgotPassword with a ResetPasswordOnResult that later clears the flag.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ResetPasswordSendAction(
    private val viewModel: AuthViewModel,
    private val email: MutableState<String>,
    private val error: MutableState<String>,
    private val resending: MutableState<Boolean>,
    private val info: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val e = email.value.trim()
        if (e.isBlank()) {
            error.value = "Укажите email"
            return
        }
        resending.value = true
        error.value = ""
        info.value = ""
        viewModel.forgotPassword(e, ResetPasswordOnResult(resending, info, error))
    }
}
