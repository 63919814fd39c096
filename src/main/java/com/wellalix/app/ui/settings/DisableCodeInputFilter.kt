/*
 * Writes the first six digits of the typed text into disableCodeState and drops every other
 * character; fewer digits are stored as they are.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

class DisableCodeInputFilter(private val disableCodeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { disableCodeState.value = it.filter(Char::isDigit).take(6) }
}
