/*
 * Holds a delete icon tinted with the theme's error color, which is read from MaterialTheme at
 * composition, so it follows whichever color scheme encloses the call site.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object SelectionDeleteIcon {

    val deleteIcon: @Composable() () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Удалить",
            tint = MaterialTheme.colorScheme.error
        )
    }
}
