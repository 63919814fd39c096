/*
 * Draws the waveform bars left to right as rounded rectangles, each centred vertically, with 2 dp
 * gaps between them.
 */
package com.wellalix.app.ui.chat

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class WaveBarsDrawer(
    private val waveBars: List<Float>,
    private val waveColor: Color
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val n = waveBars.size
        // An empty list draws nothing, which also avoids dividing by zero below.
        if (n == 0) return
        val spacing = with(canvas) { 2.dp.toPx() }
        val totalSpacing = spacing * (n - 1)
        // The bars share the width left after the gaps. For example, a 100 px canvas with 5 bars
        // and 2 px spacing gives (100 - 8) / 5 = 18.4 px, with a floor of 2 px.
        val barWidth = ((canvas.size.width - totalSpacing) / n).coerceAtLeast(2f)
        waveBars.forEachIndexed { index, bar ->
            val barHeight = (bar * canvas.size.height).coerceAtLeast(with(canvas) { 4.dp.toPx() })
            val left = index * (barWidth + spacing)
            val top = (canvas.size.height - barHeight) / 2f
            // A corner radius of half the bar width rounds both ends of each bar fully.
            canvas.drawRoundRect(
                color = waveColor,
                topLeft = Offset(left, top),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
            )
        }
    }
}
