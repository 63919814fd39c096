/*
 * Renders the player's enter-fullscreen glyph in white; invoking the object composes it, and the
 * string gives screen readers a label.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PlayerFullscreenIcon {
    // Captures: <none>
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Fullscreen, "Полный экран", tint = Color.White)
    }
}
