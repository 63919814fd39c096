/*
 * A function object that closes the emoji panel by setting showEmoji to false.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState

internal class HideEmojiPanel(
    private val showEmoji: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setShowEmoji(showEmoji, false)
}
