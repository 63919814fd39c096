/*
 * Draws one frame of the avatar crop view: the bitmap scaled and shifted by the shared scale and
 * offset states, a dark veil over everything outside a centred circle, and a white outline on that
 * circle. The circle's diameter is 78% of the shorter canvas side, and the offsets are measured
 * from the position where the image would be centred.
 */
package com.wellalix.app.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

private class AvatarCropDraw(
    private val bmp: Bitmap,
    private val imageBitmap: ImageBitmap,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val cropDiameter = minOf(drawScope.size.width, drawScope.size.height) * 0.78f
        val centerX = drawScope.size.width / 2f
        val centerY = drawScope.size.height / 2f
        // Base scale makes the bitmap cover the crop circle
        val baseScale = maxOf(cropDiameter / bmp.width, cropDiameter / bmp.height)
        val drawnWidth = bmp.width * baseScale * scaleState.floatValue
        val drawnHeight = bmp.height * baseScale * scaleState.floatValue
        val left = centerX - drawnWidth / 2f + offsetXState.floatValue
        val top = centerY - drawnHeight / 2f + offsetYState.floatValue

        // The size is rounded and kept at one pixel or more, so the destination never collapses to
        // zero.
        drawScope.drawImage(
            image = imageBitmap,
            dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
            dstSize = IntSize(drawnWidth.roundToInt().coerceAtLeast(1), drawnHeight.roundToInt().coerceAtLeast(1)),
        )

        val ringPath = Path().apply { addRect(Rect(0f, 0f, drawScope.size.width, drawScope.size.height)) }
        val hole = Path().apply {
            addOval(Rect(centerX - cropDiameter / 2f, centerY - cropDiameter / 2f, centerX + cropDiameter / 2f, centerY + cropDiameter / 2f))
        }
        // Dim everything outside the circular crop area
        with(drawScope) {
            // Saving and restoring the canvas limits the clip to the veil, so the outline drawn
            // afterwards is not clipped.
            drawContext.canvas.save()
            drawContext.transform.clipPath(hole, ClipOp.Difference)
            drawPath(ringPath, Color(0xCC000000))
            drawContext.canvas.restore()
        }

        drawScope.drawCircle(
            Color.White.copy(alpha = 0.85f),
            radius = cropDiameter / 2f,
            center = Offset(centerX, centerY),
            style = Stroke(width = drawScope.run { 2.dp.toPx() }),
        )
    }
}
