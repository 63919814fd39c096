/*
 * Renders the mini bar's skip-previous glyph, tinted with the brand accent, whenever the object is
 * invoked as a composable.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

internal object MiniBarPreviousIcon {
    // Captures: <none>
    @Composable
    operator fun invoke() {
        // A null contentDescription keeps screen readers from announcing this icon.
        Icon(Icons.Filled.SkipPrevious, contentDescription = null, tint = brandAccent)
    }
}
