package com.wellalix.app.ui.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Кольцо записи: обводка и точка в центре. */
internal fun recordingRing(ring: Long): DrawScope.() -> Unit = {
                val r = size.minDimension / 2f
                drawCircle(
                    color = Color(ring.toULong()),
                    radius = r * 0.78f,
                    style = Stroke(width = 2.2.dp.toPx())
                )
                drawCircle(color = Color(ring.toULong()), radius = r * 0.30f)
}
