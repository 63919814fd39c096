/*
 * Renders the player's exit-fullscreen glyph in white, with a spoken label, whenever the object is
 * invoked like a composable function.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PlayerExitFullscreenIcon {
    // Captures: <none>
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.FullscreenExit, "Выйти", tint = Color.White)
    }
}
