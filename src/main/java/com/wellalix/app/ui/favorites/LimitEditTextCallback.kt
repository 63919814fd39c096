/*
 * Text-change callback that stores the typed text, keeping at most its first 4000 characters.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.runtime.MutableState

internal class LimitEditTextCallback(
    private val editText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        editText.value = text.take(4000)
    }
}
