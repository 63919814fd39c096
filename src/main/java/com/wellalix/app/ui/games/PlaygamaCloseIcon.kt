/*
 * Draws the white close icon described as "Закрыть". Icons.Filled is the same icon set that
 * DurakCloseIcon reaches through Icons.Default.
 */
package com.wellalix.app.ui.games

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun PlaygamaCloseIcon() {
    Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White)
}
