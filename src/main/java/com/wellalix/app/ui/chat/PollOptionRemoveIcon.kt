/*
 * Holds a close-cross icon at the default Icon size and tint; its spoken description reuses the
 * same wording as the cancel labels.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object PollOptionRemoveIcon {

    val cancelIcon: @Composable() () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Отмена"
        )
    }
}
