/*
 * Holds a forward icon drawn with the Share vector and tinted with brandAccent instead of the
 * default content color; screen readers announce its Russian description.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

object SelectionForwardIcon {

    val forwardIcon: @Composable() () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = "Переслать",
            tint = brandAccent
        )
    }
}
