/*
 * Lazy-list item that shows the "Нет чатов" message across the full width, with 24 dp padding on
 * every side. It uses the theme's onSurfaceVariant color for muted text, and it needs a
 * LazyItemScope receiver.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val NoChatsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Нет чатов",
        modifier = Modifier
            .fillMaxWidth()
            .padding(all = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
