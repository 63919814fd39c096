/*
 * Draws the chat-screen search icon. Its tint and spoken label depend on whether search is
 * expanded or a filter is active.
 */
package com.wellalix.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.wellalix.app.ui.theme.brandAccent

/** Иконка поиска экрана чатов. */
@Composable
internal fun SearchIconContent(
    filterActive: Boolean,
    searchExpanded: MutableState<Boolean>
) {
    val expanded = searchExpanded.value
    // The accent tint and the "close" label share one condition. An active filter therefore looks
    // like open search even when the field is collapsed.
    val tint = if (expanded || filterActive) brandAccent
    else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f)
    Icon(
        Icons.Default.Search,
        contentDescription = if (expanded || filterActive) "Закрыть поиск" else "Поиск",
        tint = tint
    )
}
