/*
 * Renders the player's quality control as the Material settings gear in white, labelled for screen
 * readers, when the object is invoked.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PlayerQualityIcon {
    // Captures: <none>
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Settings, "Качество", tint = Color.White)
    }
}
