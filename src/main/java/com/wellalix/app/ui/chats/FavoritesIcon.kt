/*
 * Outlined bookmark icon tinted with the theme's brandAccent; its null content description makes
 * accessibility services treat it as decorative.
 */
package com.wellalix.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

internal val FavoritesIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.BookmarkBorder,
        contentDescription = null,
        tint = brandAccent
    )
}
