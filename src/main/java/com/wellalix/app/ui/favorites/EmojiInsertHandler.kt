/*
 * Appends each picked emoji string to the end of the shared input text.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.runtime.MutableState

class EmojiInsertHandler(
    private val inputTextState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        inputTextState.value = inputTextState.value + emoji
    }
}
