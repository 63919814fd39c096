/*
 * Shows the Material Edit icon in white with a non-null content description, so accessibility
 * services announce it as "Написать".
 */
package com.wellalix.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val ChatsComposeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = "Написать",
        tint = Color.White
    )
}
