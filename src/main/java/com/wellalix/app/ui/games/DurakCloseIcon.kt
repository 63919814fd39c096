/*
 * Draws the Material close icon with the accessibility description "Закрыть", tinted white
 * whatever the theme's content color is.
 */
package com.wellalix.app.ui.games

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun DurakCloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
}
