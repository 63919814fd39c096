/*
 * A composable 40 dp icon button that calls onEmojiToggle when clicked and is disabled while
 * recording is true.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EmojiToggleButton(
    private val recording: Boolean,
    private val onEmojiToggle: () -> Unit,
    private val emojiPanelOpen: Boolean
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onEmojiToggle,
            modifier = Modifier.size(40.dp),
            enabled = !recording
        ) {
            // Builds an EmojiToggleIcon from emojiPanelOpen and invokes it as the button's
            // content.
            EmojiToggleIcon(emojiPanelOpen)()
        }
    }
}
