/*
 * Keeps only digits, capped at six, and clears any error on each edit; e.g. "12a 3456789" becomes
 * "123456".
 */
package com.wellalix.app.ui.auth

import androidx.compose.runtime.MutableState

internal class TotpCodeFilter(
    private val totpCode: MutableState<String>,
    private val error: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        totpCode.value = value.filter { it.isDigit() }.take(6)
        error.value = ""
    }
}
