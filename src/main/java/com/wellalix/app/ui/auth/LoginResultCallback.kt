/*
 * Handles a password-login result, always clearing loading first. Success runs onLoggedIn. A
 * failure that needs TOTP sets needs2Fa and prompts for the authenticator app code. Any other
 * failure shows msg, or an empty string when it is null.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class LoginResultCallback(
    private val onLoggedIn: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val needs2Fa: MutableState<Boolean>,
    private val error: MutableState<String>,
) : (Boolean, String?, Boolean) -> Unit {
    override fun invoke(ok: Boolean, msg: String?, needTotp: Boolean) {
        loading.value = false
        if (ok) {
            onLoggedIn()
        } else {
            if (needTotp) {
                needs2Fa.value = true
                error.value = "Введите код из приложения-аутентификатора"
            } else {
                error.value = msg.orEmpty()
            }
        }
    }
}
