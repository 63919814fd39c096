/*
 * Holds one drawn stroke as its ordered points, color and width value, compared by value.
 */
package com.wellalix.app.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal data class DrawStroke(
    val points: List<Offset>,
    val color: Color,
    val widthNorm: Float,
)
