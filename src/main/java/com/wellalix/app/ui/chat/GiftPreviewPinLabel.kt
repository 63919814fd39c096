/*
 * Shows the pin action's label as bold white text inside a row, and falls back to a fixed default
 * caption when pinLabel is null.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.GiftPreviewPinLabel(pinLabel: String?) {
    Text(
        pinLabel ?: "На аватар / снять",
        color = Color.White,
        fontWeight = FontWeight.ExtraBold,
    )
}
