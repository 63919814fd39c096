/*
 * Composable lambda with a RowScope receiver that shows the bold "Ответить" text, so it fits a Row
 * content slot such as a button's.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val AnnouncementReplyLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Ответить",
        fontWeight = FontWeight.Bold
    )
}
