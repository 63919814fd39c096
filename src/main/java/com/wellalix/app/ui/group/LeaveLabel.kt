/*
 * Composable row label for the leave action, drawn in the theme's error color, showing Russian
 * text for "Unsubscribe" when isChannel is true and "Leave" otherwise.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LeaveLabel(private val isChannel: Boolean) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        (scope).apply {
        Text(
            if (isChannel) "Отписаться" else "Выйти",
            color = MaterialTheme.colorScheme.error
        )
    }
    }
}
