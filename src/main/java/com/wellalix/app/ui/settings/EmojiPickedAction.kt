/*
 * Applies a chosen emoji by storing its URL, closing the picker, clearing any error and resetting
 * the saved flag, so the change shows as not yet saved.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class EmojiPickedAction(
    private val url: String,
    private val statusEmojiUrl: MutableState<String?>,
    private val showEmojiPicker: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val saved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Keep the emoji URL without its query string
        statusEmojiUrl.value = url.substringBefore('?')
        showEmojiPicker.value = false
        error.value = ""
        saved.value = false
    }
}
