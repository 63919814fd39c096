/*
 * Draws a white back arrow described as "Назад" for accessibility. The auto-mirrored icon flips to
 * point right in right-to-left layouts.
 */
package com.wellalix.app.ui.games

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun PlaygamaBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
}
