/*
 * Paints the photo editor preview into a DrawScope in a fixed order, so each item covers the ones
 * before it: the bitmap scaled into the fitted rect, finished strokes, the live stroke, text
 * layers, and in crop mode the crop overlay. Stroke points, text anchors and the crop rectangle
 * are stored as fractions of the fitted rect and are mapped to screen pixels here. Stroke widths
 * and text sizes are fractions of the rect's shorter side. It reads state values on each call and
 * writes none.
 */
package com.wellalix.app.ui.components

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.QpayGreen

internal class DrawEditorCanvas(
    private val bmp: Bitmap,
    private val fitted: Rect,
    private val strokesState: MutableState<List<DrawStroke>>,
    private val currentStrokeState: MutableState<List<Offset>?>,
    private val drawColorState: MutableState<Color>,
    private val brushNormState: MutableFloatState,
    private val textsState: MutableState<List<TextLayer>>,
    private val toolState: MutableState<PhotoTool>,
    private val cropNormState: MutableState<Rect>
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // srcSize keeps its default, so the whole bitmap is stretched into the fitted rect.
            // Sizes are truncated to whole pixels and kept at 1 or more, so a collapsed rect still
            // gives a valid size.
            drawImage(
                image = bmp.asImageBitmap(),
                srcOffset = IntOffset.Zero,
                dstOffset = IntOffset(fitted.left.toInt(), fitted.top.toInt()),
                dstSize = IntSize(fitted.width.toInt().coerceAtLeast(1), fitted.height.toInt().coerceAtLeast(1))
            )
            // Widths scale with the shorter side, so lines keep their relative thickness at any
            // fit size. For example, widthNorm 0.01 on an 800×600 rect gives a 6 px stroke.
            val minDim = minOf(fitted.width, fitted.height)
            strokesState.value.forEach { s ->
                drawPath(
                    path = strokePath(fitted, s.points),
                    color = s.color,
                    style = Stroke(width = s.widthNorm * minDim, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
            val live = currentStrokeState.value
            // A single point makes no segment, so the live stroke is drawn only from two points.
            // This is the same threshold used when a stroke is committed.
            if (live != null && live.size >= 2) {
                drawPath(
                    path = strokePath(fitted, live),
                    color = drawColorState.value,
                    style = Stroke(width = brushNormState.floatValue * minDim, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
            textsState.value.forEach { layer ->
                val px = fitted.left + layer.nx * fitted.width
                val py = fitted.top + layer.ny * fitted.height
                drawContext.canvas.nativeCanvas.drawText(
                    layer.text,
                    px,
                    py,
                    Paint().apply {
                        isAntiAlias = true
                        color = layer.color.toArgb()
                        textSize = layer.sizeNorm * minDim
                        typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
                        textAlign = Paint.Align.CENTER
                        // Black shadow with a 4 px blur, shifted 2 px down, behind the glyphs.
                        setShadowLayer(4f, 0f, 2f, 0xFF000000.toInt())
                    }
                )
            }
            if (toolState.value == PhotoTool.Crop) {
                val cn = cropNormState.value
                // The selection is mapped from fractions to screen pixels the same way stroke
                // points are.
                val sel = Rect(
                    fitted.left + cn.left * fitted.width,
                    fitted.top + cn.top * fitted.height,
                    fitted.left + cn.right * fitted.width,
                    fitted.top + cn.bottom * fitted.height
                )
                // Dim the area outside the crop selection.
                val dim = Color.Black.copy(alpha = 0.55f)
                // Top and bottom bands span the full width. The side bands are only as tall as the
                // selection, so no area is dimmed twice.
                drawRect(dim, Offset(fitted.left, fitted.top), Size(fitted.width, sel.top - fitted.top))
                drawRect(dim, Offset(fitted.left, sel.bottom), Size(fitted.width, fitted.bottom - sel.bottom))
                drawRect(dim, Offset(fitted.left, sel.top), Size(sel.left - fitted.left, sel.height))
                drawRect(dim, Offset(sel.right, sel.top), Size(fitted.right - sel.right, sel.height))
                // A 2 dp white outline marks the selection edge.
                drawRect(Color.White, Offset(sel.left, sel.top), Size(sel.width, sel.height), style = Stroke(width = 2.dp.toPx()))
                listOf(
                    Offset(sel.left, sel.top),
                    Offset(sel.right, sel.top),
                    Offset(sel.left, sel.bottom),
                    Offset(sel.right, sel.bottom)
                ).forEach { c ->
                    drawCircle(Color.White, 8.dp.toPx(), c)
                    // The green 5 dp dot is drawn after the 8 dp white circle, leaving a white
                    // ring around each corner handle.
                    drawCircle(QpayGreen, 5.dp.toPx(), c)
                }
            }
        }
    }

    // Points are normalized to the fitted image rect.
    private fun strokePath(rect: Rect, points: List<Offset>): Path =
        Path().apply {
            // The first point starts the path and each later point adds a straight segment. So n
            // points give n-1 segments, and a single point gives only a move.
            points.forEachIndexed { i, p ->
                val o = Offset(rect.left + p.x * rect.width, rect.top + p.y * rect.height)
                if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y)
            }
        }
}
