package com.wellalix.app.ui.stars

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Gold star outline on a 24-unit grid, drawn with a soft glow stroke under the main stroke. */
internal val StarsGoldIconDraw: DrawScope.() -> Unit = {
    val w = size.width
    val h = size.height
    val s = minOf(w, h) / 24f
    fun x(v: Float) = v * s
    fun y(v: Float) = v * s
    val path = Path()
    path.moveTo(x(12f), y(3.4f))
    path.lineTo(x(14.5f), y(8.5f))
    path.lineTo(x(20.1f), y(9.3f))
    path.lineTo(x(16.1f), y(13.2f))
    path.lineTo(x(17.0f), y(18.8f))
    path.lineTo(x(12f), y(16.9f))
    path.lineTo(x(7.0f), y(18.8f))
    path.lineTo(x(7.9f), y(13.2f))
    path.lineTo(x(3.9f), y(9.3f))
    path.lineTo(x(9.5f), y(8.5f))
    path.close()
    val gold = Color(0xFFFBBF24)
    val stroke = 1.85f * s
    drawPath(path = path, color = Color(0xFFFDE68A).copy(alpha = 0.55f), style = Stroke(width = stroke * 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawPath(path = path, color = gold, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
