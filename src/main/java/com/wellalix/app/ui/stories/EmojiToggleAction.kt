/*
 * Returns the caption emoji button's action: it retargets the picker to the caption, flips its
 * visibility, and swaps the keyboard to match.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

@Suppress("NOTHING_TO_INLINE")
internal inline fun EmojiToggleAction(
    keyboard: SoftwareKeyboardController?,
    emojiTarget: MutableState<String>,
    showEmoji: MutableState<Boolean>,
): () -> Unit = @Suppress("NOTHING_TO_INLINE") {
    emojiTarget.value = "caption"
    // The flip ignores the old target, so pressing while the overlay's picker is open closes the
    // picker.
    showEmoji.value = !showEmoji.value
    if (showEmoji.value) {
        keyboard?.hide()
    } else {
        keyboard?.show()
    }
}
