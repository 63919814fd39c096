/*
 * Holds an edit pencil icon tinted with brandAccent from the app theme package rather than the
 * surrounding content color; screen readers announce its description.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

object SelectionEditIcon {

    val editIcon: @Composable() () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Изменить",
            tint = brandAccent
        )
    }
}
