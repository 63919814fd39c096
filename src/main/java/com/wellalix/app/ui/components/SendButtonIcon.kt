/*
 * Shows the send button's content: a small white spinner while exporting is true, otherwise a
 * white send icon. Because it reads the shared flag, it recomposes when that flag changes.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SendButtonIcon(exporting: MutableState<Boolean>) {
    if (exporting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // The content description gives screen readers a label for the icon.
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = Color.White)
    }
}
