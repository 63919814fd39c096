/*
 * Turns pinch and drag gestures into new zoom and offset values for the crop view, limiting both
 * before it writes them back to the shared states.
 */
package com.wellalix.app.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AvatarCropGestures(
    private val bitmapState: MutableState<Bitmap?>,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
    private val viewportWState: MutableFloatState,
    private val viewportHState: MutableFloatState,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Each callback multiplies the current scale by the frame's zoom and adds its pan, while
        // rotation and centroid are ignored. Gestures made with no bitmap loaded change nothing.
        // Example: scale 5 with zoom 1.5 gives 7.5, which is clamped to 6.
        scope.detectTransformGestures { _, pan, zoom, _ ->
            val b = bitmapState.value ?: return@detectTransformGestures
            // Zoom is limited to 1x..6x
            val newScale = (scaleState.floatValue * zoom).coerceIn(1f, 6f)
            val newX = offsetXState.floatValue + pan.x
            val newY = offsetYState.floatValue + pan.y
            // clampOffsets gets the new scale rather than the old one, so the offsets it returns
            // match the zoom being applied.
            val (cx, cy) = clampOffsets(
                viewportWState.floatValue,
                viewportHState.floatValue,
                b,
                newScale,
                newX,
                newY,
            )
            scaleState.floatValue = newScale
            offsetXState.floatValue = cx
            offsetYState.floatValue = cy
        }
    }
}
