/*
 * Shows a fixed-size overlay that the user can drag inside its parent and that settles in the
 * nearest corner when let go. Dp sizes are turned into pixels once. The parent's pixel bounds come
 * from BoxWithConstraints. Two float states hold the overlay's top-left offset, and the drag
 * handler, the corner snap and the offset modifier all read and write them.
 */
package com.wellalix.app.ui.call

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun DraggableLocalPreview(
    modifier: Modifier = Modifier,
    widthDp: Float = 120f,
    heightDp: Float = 160f,
    marginDp: Float = 16f,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val widthPx = with(density) { widthDp.dp.toPx() }
    val heightPx = with(density) { heightDp.dp.toPx() }
    val marginPx = with(density) { marginDp.dp.toPx() }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val maxW = constraints.maxWidth.toFloat()
        val maxH = constraints.maxHeight.toFloat()

        // Keyed on the bounds, so a size change resets the overlay to the top-right corner. With
        // 1080 px width, 360 px overlay and 48 px margin, x starts at 1080 - 360 - 48 = 672. The
        // floor at the margin keeps x from going below it when the parent is narrower than the
        // overlay plus both margins.
        val offsetX = remember(maxW, maxH) {
            mutableFloatStateOf((maxW - widthPx - marginPx).coerceAtLeast(marginPx))
        }
        val offsetY = remember(maxW, maxH) {
            mutableFloatStateOf(marginPx)
        }

        // Moves the preview to whichever of the four corners is closest.
        fun snapToCorner() {
            val corners = listOf(
                marginPx to marginPx,
                (maxW - widthPx - marginPx) to marginPx,
                marginPx to (maxH - heightPx - marginPx),
                (maxW - widthPx - marginPx) to (maxH - heightPx - marginPx),
            )
            // Picks the corner by squared distance, which gives the same nearest corner as true
            // distance without a square root.
            val nearest = corners.minByOrNull { (x, y) ->
                val dx = offsetX.floatValue - x
                val dy = offsetY.floatValue - y
                dx * dx + dy * dy
            } ?: return
            offsetX.floatValue = nearest.first
            offsetY.floatValue = nearest.second
        }

        // Raising the upper bound to at least the margin keeps coerceIn's range from being empty,
        // since coerceIn throws when max is below min. With the numbers above, x stays within
        // 48..672.
        fun clamp(value: Float, size: Float, sizePx: Float): Float {
            return value.coerceIn(marginPx, (size - sizePx - marginPx).coerceAtLeast(marginPx))
        }

        Box(
            modifier = Modifier
                .offset {
                    IntOffset(
                        x = offsetX.floatValue.roundToInt(),
                        y = offsetY.floatValue.roundToInt(),
                    )
                }
                .size(widthDp.dp, heightDp.dp)
                .pointerInput(maxW, maxH, onClick) {
                    if (onClick != null) {
                        detectTapGestures(onTap = { onClick() })
                    }
                }
                .pointerInput(maxW, maxH) {
                    // Each drag step adds the movement and clamps it at once, so the overlay never
                    // leaves the margins while the finger moves. The snap runs only when the drag
                    // ends or is cancelled.
                    detectDragGestures(
                        onDragEnd = { snapToCorner() },
                        onDragCancel = { snapToCorner() },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            offsetX.floatValue = clamp(
                                offsetX.floatValue + dragAmount.x,
                                maxW,
                                widthPx,
                            )
                            offsetY.floatValue = clamp(
                                offsetY.floatValue + dragAmount.y,
                                maxH,
                                heightPx,
                            )
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
