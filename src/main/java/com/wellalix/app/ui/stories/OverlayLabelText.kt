/*
 * Wraps the overlay label string in a composable slot that renders it as Material 3 Text.
 */
package com.wellalix.app.ui.stories

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("NOTHING_TO_INLINE")
internal inline fun OverlayLabelText(label: String): @Composable () -> Unit = @Suppress("NOTHING_TO_INLINE") {
    Text(label)
}
