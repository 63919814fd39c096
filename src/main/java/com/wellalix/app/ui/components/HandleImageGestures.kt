/*
 * Routes drag gestures on an edited image to one behaviour picked by the active tool and writes
 * the results into caller-owned Compose state. Touch positions are turned into coordinates
 * relative to the fitted image rect by screenToNorm, and positions it maps to null are skipped.
 * Draw builds a stroke point by point and commits it on release, Crop reshapes the crop rect, and
 * Text moves a picked text layer.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handleImageGestures(
    tool: PhotoTool,
    fitted: Rect,
    currentStroke: MutableState<List<Offset>?>,
    strokes: MutableState<List<DrawStroke>>,
    drawColor: MutableState<Color>,
    brushNorm: MutableFloatState,
    cropNorm: MutableState<Rect>,
    texts: MutableState<List<TextLayer>>,
    draggingTextIndex: MutableState<Int>,
) {
    // Any other tool falls through to Unit, so no drag detector runs for it.
    when (tool) {
        PhotoTool.Draw -> detectDragGestures(
            onDragStart = { p -> currentStroke.value = screenToNorm(p, fitted)?.let { listOf(it) } ?: emptyList() },
            onDragEnd = {
                currentStroke.value?.let {
                    // A one-point stroke is dropped, and a committed stroke takes the colour and
                    // brush width current at release.
                    if (it.size > 1) strokes.value = strokes.value + DrawStroke(it, drawColor.value, brushNorm.floatValue)
                }
                currentStroke.value = null
            },
            onDragCancel = { currentStroke.value = null },
            onDrag = { change, _ ->
                change.consume()
                screenToNorm(change.position, fitted)?.let { n ->
                    currentStroke.value = (currentStroke.value.orEmpty()) + n
                }
            },
        )
        PhotoTool.Crop -> detectDragGestures(
            onDrag = { change, drag ->
                change.consume()
                screenToNorm(change.position, fitted)?.let {
                    cropNorm.value = adjustCrop(cropNorm.value, it, drag, fitted)
                }
            },
        )
        PhotoTool.Text -> detectDragGestures(
            onDragStart = { p ->
                val n = screenToNorm(p, fitted) ?: return@detectDragGestures
                // Pick the topmost text layer close enough to the touch point
                draggingTextIndex.value = texts.value.indexOfLast { layer ->
                    val dx = layer.nx - n.x; val dy = layer.ny - n.y
                    // This compares squared distance with 0.02, so the pick radius is about 0.14
                    // in normalized units. If no layer qualifies, indexOfLast gives -1 and onDrag
                    // ignores the gesture.
                    dx * dx + dy * dy < 0.02f
                }
            },
            onDragEnd = { draggingTextIndex.value = -1 },
            onDragCancel = { draggingTextIndex.value = -1 },
            onDrag = { change, _ ->
                change.consume()
                val idx = draggingTextIndex.value
                if (idx < 0) return@detectDragGestures
                screenToNorm(change.position, fitted)?.let {
                    val list = texts.value.toMutableList()
                    // The clamp keeps the layer anchor inside the margins, so a drag to x = 1.2
                    // stores 0.95.
                    list[idx] = list[idx].copy(nx = it.x.coerceIn(0.05f, 0.95f), ny = it.y.coerceIn(0.05f, 0.95f))
                    texts.value = list
                }
            },
        )
        else -> Unit
    }
}
