/*
 * Draws a full-width tappable row of a tinted comment icon and a label under a channel post,
 * usable only inside a Column through its ColumnScope receiver, and hands every tap to onClick.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The row under a channel post that opens its comments; [count] is the number the server's comment
 * preview reports (0 reads "Комментировать").
 */
@Composable
fun ColumnScope.ChannelCommentsButton(count: Int, onClick: () -> Unit) {
    // clickable comes before padding, so the 10dp horizontal and 8dp vertical padding is part of
    // the tap target and ripple.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null contentDescription, accessibility services skip the icon and announce only
        // the label text.
        Icon(
            Icons.AutoMirrored.Filled.Comment,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        // Only count > 0 shows the number, so zero and negative counts both read Комментировать; 3
        // reads Комментарии: 3.
        Text(
            if (count > 0) "Комментарии: $count" else "Комментировать",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
        )
    }
}
