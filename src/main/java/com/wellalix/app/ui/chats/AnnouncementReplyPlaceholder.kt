/*
 * Placeholder text lambda in a light tint, whose ARGB alpha byte 0x88 (136 of 255) gives about 53%
 * opacity.
 */
package com.wellalix.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val AnnouncementReplyPlaceholder: @Composable () -> Unit = {
    Text(
        text = "Написать ответ…",
        color = Color(0x88E8EEF8)
    )
}
