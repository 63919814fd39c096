/*
 * Keeps only digits from the typed text, at most six: "12a3456789" becomes "123456".
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

class CodeInputFilter(private val codeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { codeState.value = it.filter(Char::isDigit).take(6) }
}
