/*
 * Draws a close icon in the theme's onSurfaceVariant color; with a null content description,
 * screen readers skip it unless an enclosing element supplies a label.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object MiniBarCloseIcon {

    @Composable
    fun invoke() {
        Icon(Icons.Filled.Close, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
