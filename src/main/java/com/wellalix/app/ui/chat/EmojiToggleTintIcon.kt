/*
 * Draws the emoji toggle's smiley icon, tinted with the brand accent while the given state is true
 * and with the theme's onSurfaceVariant color otherwise.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.theme.brandAccent

/**
 * It only reads showEmoji, so the tint follows each change the caller makes.
 */
@Composable
private fun EmojiToggleTintIcon(showEmoji: MutableState<Boolean>) {
    Icon(
        Icons.Filled.EmojiEmotions,
        contentDescription = "Смайлы",
        tint = if (showEmoji.value) brandAccent else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
