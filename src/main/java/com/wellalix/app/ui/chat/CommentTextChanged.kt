/*
 * Text-change callback that writes each new value into the shared text state.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

private class CommentTextChanged(
    private val textDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        textDelegate.value = v
    }
}
