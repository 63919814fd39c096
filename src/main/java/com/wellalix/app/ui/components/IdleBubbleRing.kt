/*
 * Draws a faint full-circle outline, white at 25% alpha, inset so that the 4 dp stroke stays
 * inside the draw area.
 */
package com.wellalix.app.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal object IdleBubbleRing : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Stroke width in pixels, for example 8 px at density 2.
        val sw = drawScope.run { 4.dp.toPx() }
        // A stroke is centered on its path, so the arc is inset by half the stroke on every side.
        // With an 8 px stroke in a 100 px box, the arc starts at 4 and is 92 px wide, so its outer
        // edge touches 0 and 100.
        drawScope.drawArc(
            color = Color.White.copy(alpha = 0.25f),
            startAngle = -90f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(sw / 2, sw / 2),
            size = Size(drawScope.size.width - sw, drawScope.size.height - sw),
            style = Stroke(width = sw, cap = StrokeCap.Round)
        )
    }
}
