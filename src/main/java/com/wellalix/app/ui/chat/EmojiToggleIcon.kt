/*
 * Composable icon for the emoji toggle button, showing a keyboard while the emoji panel is open
 * and an emoji face otherwise.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

/**
 * The open flag is fixed at construction, so a changed panel state needs a new instance.
 */
internal class EmojiToggleIcon(
    private val emojiPanelOpen: Boolean
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (emojiPanelOpen) Icons.Default.Keyboard else Icons.Default.EmojiEmotions,
            contentDescription = if (emojiPanelOpen) "Клавиатура" else "Emoji",
            modifier = Modifier.size(22.dp),
            tint = brandAccent
        )
    }
}
