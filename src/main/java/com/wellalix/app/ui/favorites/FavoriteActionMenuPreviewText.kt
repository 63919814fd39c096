/*
 * Shows a favorite's preview string when invoked inside a composition. The text is white, 15sp and
 * padded 14dp horizontally and 12dp vertically. It is capped at four lines, and an ellipsis marks
 * any text that is cut off.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FavoriteActionMenuPreviewText(
    private val preview: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = preview,
            color = Color.White,
            fontSize = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        )
    }
}
