/*
 * Handles a Google sign-in result, always clearing loading first. Success runs onLoggedIn. A
 * failure that needs TOTP sets needs2Fa to reveal the code field and asks the user to enter it and
 * press Google again. Any other failure shows msg, or an empty string when it is null.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class GoogleLoginResultCallback(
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
                error.value = "Введите код 2FA и снова нажмите Google"
            } else {
                error.value = msg.orEmpty()
            }
        }
    }
}
