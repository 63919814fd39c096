package com.wellalix.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

object SelectionCopyIcon {

    /**
     * The description matches the copy button label in CopyButtonLabel, so the
     * spoken and visible wording agree.
     */
    val copyIcon: @Composable() () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Копировать",
            tint = brandAccent
        )
    }
}
