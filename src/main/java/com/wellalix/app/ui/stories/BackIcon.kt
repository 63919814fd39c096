/*
 * Shows a white back-arrow icon with a Russian label, meaning Back, that screen readers announce.
 */
package com.wellalix.app.ui.stories

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun BackIcon() {
    // The AutoMirrored arrow flips to point right in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
}
