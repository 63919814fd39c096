/*
 * Draws the back arrow for the blocked-users screen as an icon button that calls onBack when
 * tapped, with a content description for screen readers.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BlockedUsersBackButtonContent(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад"
        )
    }
}
