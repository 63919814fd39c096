/*
 * Draws an onboarding spotlight. The step's spot gives a rectangle in percent of the canvas,
 * everything outside it is dimmed with up to four rectangles, and the rectangle is outlined in the
 * step's accent colour with a faint white inner edge.
 */
package com.wellalix.app.ui.onboard

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private class SpotlightCanvas(private val step: OnboardStep) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val s = step
        // Percent to pixels, e.g. spot.l = 10 on a 1080 px wide canvas gives l = 108.
        val l = drawScope.size.width * (s.spot.l.toFloat() / 100f)
        val t = drawScope.size.height * (s.spot.t.toFloat() / 100f)
        // Width and height are at least 1 px, so a zero or negative percent still leaves an
        // outline.
        val w = (drawScope.size.width * (s.spot.w.toFloat() / 100f)).coerceAtLeast(1f)
        val h = (drawScope.size.height * (s.spot.h.toFloat() / 100f)).coerceAtLeast(1f)
        // Only the right and bottom edges are clamped to the canvas, so the strips beside and
        // below never get a negative size.
        val r = (l + w).coerceAtMost(drawScope.size.width)
        val b = (t + h).coerceAtMost(drawScope.size.height)
        // The dimming alpha is kept within 0.25–0.70 whatever the step asks for.
        val dim = Color(0xFF020610).copy(alpha = s.spot.dim.coerceIn(0.25f, 0.70f))
        // Dim the four areas around the highlighted rectangle
        if (t > 0f) drawScope.drawRect(dim, topLeft = Offset(0f, 0f), size = Size(drawScope.size.width, t))
        if (b < drawScope.size.height) drawScope.drawRect(dim, topLeft = Offset(0f, b), size = Size(drawScope.size.width, drawScope.size.height - b))
        // The side strips cover only the spot's rows from t to t + h, and the top and bottom
        // strips take the full width, so no area is dimmed twice.
        if (l > 0f) drawScope.drawRect(dim, topLeft = Offset(0f, t), size = Size(l, h))
        if (r < drawScope.size.width) drawScope.drawRect(dim, topLeft = Offset(r, t), size = Size(drawScope.size.width - r, h))
        val cr = with(drawScope) { s.spot.r.dp.toPx() }
        drawScope.drawRoundRect(
            color = s.accent,
            topLeft = Offset(l, t),
            size = Size(w, h),
            cornerRadius = CornerRadius(cr, cr),
            style = Stroke(width = with(drawScope) { 2.5f.dp.toPx() }),
        )
        // The inner edge is inset 1 dp on every side, and its size and radius never go below zero.
        drawScope.drawRoundRect(
            color = Color.White.copy(alpha = 0.30f),
            topLeft = Offset(l + with(drawScope) { 1.dp.toPx() }, t + with(drawScope) { 1.dp.toPx() }),
            size = Size((w - with(drawScope) { 2f.dp.toPx() }).coerceAtLeast(0f), (h - with(drawScope) { 2f.dp.toPx() }).coerceAtLeast(0f)),
            cornerRadius = CornerRadius((cr - with(drawScope) { 1.dp.toPx() }).coerceAtLeast(0f)),
            style = Stroke(width = with(drawScope) { 1.dp.toPx() }),
        )
    }
}
