package com.wellalix.app.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * Draws two dark dots of 4 dp radius, centred at half height on the left and right edges. Each dot
 * therefore reaches 4 dp beyond its side of the area.
 */
internal val PlateEndDots: DrawScope.() -> Unit = {
    val cy = size.height / 2f
    val r = 4.dp.toPx()
    val dot = Color(0xFF0F172A)
    drawCircle(dot, radius = r, center = Offset(0f, cy))
    drawCircle(dot, radius = r, center = Offset(size.width, cy))
}
