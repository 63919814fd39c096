/*
 * Fills a constrained box with a Canvas that shows the bitmap fitted inside the available space.
 * The fitted rectangle is shared by two parts. ImageModifierBlock handles gestures against it, and
 * DrawEditorCanvas draws into it using the same stroke, text, tool, colour, brush and crop
 * holders. Both read and write those holders directly, so gesture updates reach the next draw pass
 * without being passed through here.
 */
package com.wellalix.app.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput

internal class EditorCanvasContent(
    private val bmp: Bitmap,
    private val toolDelegate: MutableState<PhotoTool>,
    private val drawColorDelegate: MutableState<Color>,
    private val brushNormDelegate: MutableFloatState,
    private val textsDelegate: MutableState<List<TextLayer>>,
    private val currentStrokeDelegate: MutableState<List<Offset>?>,
    private val strokesDelegate: MutableState<List<DrawStroke>>,
    private val cropNormDelegate: MutableState<Rect>,
    private val draggingTextIndexDelegate: MutableState<Int>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // The maximum pixel constraints of the box, not the bitmap, set the area the image must
        // fit into.
        val boxSize = Size(scope.constraints.maxWidth.toFloat(), scope.constraints.maxHeight.toFloat())
        // This is recomputed only when the bitmap's dimensions or the box size change. A different
        // bitmap with the same width and height reuses the cached rect.
        val destRect = remember(bmp.width, bmp.height, boxSize) {
            fittedImageRect(boxSize, Size(bmp.width.toFloat(), bmp.height.toFloat()))
        }
        // The gesture handler is recreated only when the image rect changes.
        val imageModifierBlock = remember(destRect) {
            ImageModifierBlock(toolDelegate, destRect, currentStrokeDelegate, strokesDelegate, drawColorDelegate, brushNormDelegate, cropNormDelegate, textsDelegate, draggingTextIndexDelegate)
        }
        // The pointerInput keys restart the gesture block whenever the tool, rect, colour, brush
        // value or text list changes. Changes to strokes, the current stroke or the crop rect do
        // not restart it.
        Canvas(
            modifier =
                Modifier
                    .fillMaxSize()
                    .pointerInput(readTool(toolDelegate), destRect, readDrawColor(drawColorDelegate), readBrushNorm(brushNormDelegate), readTexts(textsDelegate), block = imageModifierBlock),
            onDraw = DrawEditorCanvas(bmp, destRect, strokesDelegate, currentStrokeDelegate, drawColorDelegate, brushNormDelegate, textsDelegate, toolDelegate, cropNormDelegate),
        )
    }
}
