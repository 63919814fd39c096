/*
 * A callable that removes the chosen status emoji and also resets the shared error message and
 * saved flag.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class ClearEmojiStatusAction(
    private val statusEmojiUrl: MutableState<String?>,
    private val error: MutableState<String>,
    private val saved: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        statusEmojiUrl.value = null
        error.value = ""
        saved.value = false
    }
}
