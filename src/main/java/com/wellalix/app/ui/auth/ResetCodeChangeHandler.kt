/*
 * Input filter for the reset code field: it normalizes the typed text before storing it and clears
 * any shown error.
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ResetCodeChangeHandler(
    private val code: MutableState<String>,
    private val error: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        // Keep only digits, at most 6
        code.value = text.filter { ch -> ch.isDigit() }.take(6)
        error.value = ""
    }
}
