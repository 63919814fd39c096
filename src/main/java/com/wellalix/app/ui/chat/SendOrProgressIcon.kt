/*
 * Composable send-button icon that shows a thin accent-coloured spinner while sending and the send
 * arrow otherwise.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

@Composable
private fun SendOrProgressIcon(sending: Boolean) {
    // Only the spinner is sized explicitly, at 22 dp; the send icon keeps Icon's default size.
    if (sending) {
        CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = brandAccent)
    } else {
        Icon(Icons.AutoMirrored.Filled.Send, "Отправить", tint = brandAccent)
    }
}
