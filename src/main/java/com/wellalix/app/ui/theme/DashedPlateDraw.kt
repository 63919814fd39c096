package com.wellalix.app.ui.theme

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Draws a dashed slate-grey rounded outline over the whole draw area, with 6 dp corners. The
 * stroke is 2 dp wide, with dashes 8 px on and 6 px off starting at phase 0. The dp sizes scale
 * with density, but the dash lengths are raw pixels.
 */
internal val DashedPlateDraw: DrawScope.() -> Unit = {
    drawRoundRect(
        color = Color(0xFF64748B),
        style = Stroke(
            width = 2.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f),
        ),
        cornerRadius = CornerRadius(6.dp.toPx()),
    )
}
