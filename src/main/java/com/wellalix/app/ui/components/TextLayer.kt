/*
 * Immutable text-overlay value: the text, its color, and its position and size fields.
 */
package com.wellalix.app.ui.components

import androidx.compose.ui.graphics.Color

internal data class TextLayer(
    val text: String,
    val nx: Float,
    val ny: Float,
    val color: Color,
    val sizeNorm: Float,
)
