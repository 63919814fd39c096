/*
 * Shows a message preview in a menu as white 15 sp text with 14 dp by 10 dp padding, cut off with
 * an ellipsis after at most three lines.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MessageActionMenuPreviewText(preview: String) {
    Text(
        text = preview,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = Color.White,
        fontSize = 15.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 3
    )
}
