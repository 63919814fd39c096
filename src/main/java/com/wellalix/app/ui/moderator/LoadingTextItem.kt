/*
 * Lazy-list placeholder that shows a loading text while loading is true and a no-chats-yet message
 * otherwise, both in onSurfaceVariant color.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.LoadingTextItem(loading: Boolean) {
    Text(
        text = if (loading) "Загрузка…" else "Чатов пока нет",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
