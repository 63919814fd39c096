/*
 * Shows the leave-action label in the theme's error color. It uses the channel wording when
 * effectiveIsChannel is true and the group wording otherwise.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.TextButtonLabel(
    effectiveIsChannel: Boolean
) {
    Text(
        if (effectiveIsChannel) "Отписаться" else "Выйти",
        color = MaterialTheme.colorScheme.error,
    )
}
