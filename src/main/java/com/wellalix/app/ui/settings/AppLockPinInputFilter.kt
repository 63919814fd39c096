/*
 * Keeps only the digits of the new-PIN input and cuts them to eight, so "12 34" becomes "1234".
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AppLockPinInputFilter(private val pinInput: MutableState<String>) : (String) -> Unit {
    override fun invoke(input: String) {
        pinInput.value = input.filter { it.isDigit() }.take(8)
    }
}
