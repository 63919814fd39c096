/*
 * Cleans confirmation-PIN input by dropping non-digits and keeping the first eight, so
 * "12a3-456789" becomes "12345678".
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AppLockConfirmInputFilter(private val pinConfirm: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        pinConfirm.value = input.filter { it.isDigit() }.take(8)
    }
}
