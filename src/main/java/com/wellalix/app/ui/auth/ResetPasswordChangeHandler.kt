/*
 * Stores the new password exactly as typed, without trimming or filtering, and clears any error on
 * each edit.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ResetPasswordChangeHandler(
    private val password: MutableState<String>,
    private val error: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        password.value = text
        error.value = ""
    }
}
