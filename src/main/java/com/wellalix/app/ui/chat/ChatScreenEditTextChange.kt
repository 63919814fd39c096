/*
 * Text-change callback for the edit field that stores each new input in the shared draft state.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenEditTextChange(
    private val editTextDelegate: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        editTextDelegate.value = text
    }
}
