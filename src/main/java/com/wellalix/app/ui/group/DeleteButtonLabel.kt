/*
 * Draws the content of a delete button inside a row: a small delete icon, a fixed gap, and a text
 * label that names either a channel or a group.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.DeleteButtonLabel(isChannel: Boolean) {
    Icon(Icons.Default.Delete, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // When isChannel is true the label reads "Delete channel"; when it is false it reads "Delete
    // group".
    Text(if (isChannel) "Удалить канал" else "Удалить группу")
}
