/*
 * Renders the player's vertical three-dot overflow glyph in white, with a spoken label, when the
 * object is invoked as a composable.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PlayerMoreIcon {
    // Captures: <none>
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.MoreVert, "Ещё", tint = Color.White)
    }
}
