/*
 * Validates the auth form and dispatches it to the view model according to the mode state. The
 * email is normalised and checked first. The mode then picks a code request, a password login or a
 * registration, each paired with a callback object that later clears loading and either runs the
 * success lambda or writes the error state. Loading is set before the mode switch, so every early
 * return after that point must reset it itself.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class AuthSubmitAction(
    private val viewModel: AuthViewModel,
    private val email: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val mode: MutableState<String>,
    private val onEmailCodeSent: () -> Unit,
    private val password: MutableState<String>,
    private val totpCode: MutableState<String>,
    private val onLoggedIn: () -> Unit,
    private val needs2Fa: MutableState<Boolean>,
    private val displayName: MutableState<String>,
    private val username: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val em = email.value.trim().lowercase(Locale.ROOT)
        if (em.isBlank()) {
            error.value = "Введите email"
            return
        }
        if (!isPlausibleEmail(em)) {
            error.value = "Укажите корректный email"
            return
        }
        loading.value = true
        when (mode.value) {
            "email_code" -> viewModel.sendEmailCode(
                em,
                EmailCodeSentCallback(
                    onEmailCodeSent = onEmailCodeSent,
                    loading = loading,
                    error = error,
                ),
            )
            "login" -> {
                if (password.value.isBlank()) {
                    loading.value = false
                    error.value = "Заполните email и пароль"
                    return
                }
                viewModel.login(
                    em,
                    password.value,
                    totpCode.value.takeIf { it.length == 6 },
                    LoginResultCallback(
                        onLoggedIn = onLoggedIn,
                        loading = loading,
                        needs2Fa = needs2Fa,
                        error = error,
                    ),
                )
            }
            else -> {
                // Registration needs a non-blank name and a password of at least six characters.
                if (displayName.value.isBlank() || password.value.length < 6) {
                    loading.value = false
                    error.value = "Имя и пароль (от 6 символов) обязательны"
                    return
                }
                viewModel.register(
                    em,
                    password.value,
                    displayName.value.trim(),
                    username.value,
                    RegisterResultCallback(
                        onLoggedIn = onLoggedIn,
                        loading = loading,
                        error = error,
                    ),
                )
            }
        }
    }
}
