/*
 * Produces the overlay's emoji button icon: a keyboard glyph tinted brandAccent while the picker
 * is open for the overlay, otherwise a white emoji glyph.
 */
package com.wellalix.app.ui.stories

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.theme.brandAccent

@Suppress("NOTHING_TO_INLINE")
internal inline fun EmojiIconForOverlay(
    showEmoji: MutableState<Boolean>,
    emojiTarget: MutableState<String>,
): @Composable () -> Unit = @Suppress("NOTHING_TO_INLINE") {
    // Both checks must hold, so with the picker open for "caption" this icon stays the white emoji
    // glyph; reading both states here makes it recompose when either changes.
    Icon(
        imageVector = if (showEmoji.value && emojiTarget.value == "overlay") Icons.Filled.Keyboard else Icons.Filled.EmojiEmotions,
                        contentDescription = "Эмодзи",
                        tint = if (showEmoji.value && emojiTarget.value == "overlay") brandAccent else androidx.compose.ui.graphics.Color.White,
                    )
}
