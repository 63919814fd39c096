package com.wellalix.app.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * Paints a 3 dp green frame as four filled bars along the top, bottom, left and right edges, all
 * inside the area. Each corner is painted twice in the same opaque colour. On a 100×40 px area at
 * density 1, the bottom bar starts at y 37 and the right bar at x 97.
 */
internal val PlateEdgeBars: DrawScope.() -> Unit = {
    val h = 3.dp.toPx()
    val fill = Color(0xFF34D399)
    drawRect(color = fill, topLeft = Offset.Zero, size = Size(size.width, h))
    drawRect(
        color = fill,
        topLeft = Offset(0f, size.height - h),
        size = Size(size.width, h),
    )
    drawRect(color = fill, topLeft = Offset.Zero, size = Size(h, size.height))
    drawRect(
        color = fill,
        topLeft = Offset(size.width - h, 0f),
        size = Size(h, size.height),
    )
}
