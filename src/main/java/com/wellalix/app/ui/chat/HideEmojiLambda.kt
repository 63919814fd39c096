/*
 * Closes the emoji panel by setting its shared visibility flag to false.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class HideEmojiLambda(
    private val showEmoji: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEmoji.value = false
    }
}
