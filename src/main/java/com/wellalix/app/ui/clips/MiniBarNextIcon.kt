/*
 * Draws a skip-next icon in the brand accent color; the null content description marks it as
 * decorative.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.wellalix.app.ui.theme.brandAccent

internal object MiniBarNextIcon {

    @Composable
    fun invoke() {
        Icon(Icons.Filled.SkipNext, null, tint = brandAccent)
    }
}
