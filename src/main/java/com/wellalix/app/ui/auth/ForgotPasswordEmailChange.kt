/*
 * Stores newly typed email text in the shared state and clears any shown error.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ForgotPasswordEmailChange(
    private val email: MutableState<String>,
    private val error: MutableState<String>
) : (String) -> Unit {
    override fun invoke(email: String) {
        this.email.value = email
        error.value = ""
    }

}
