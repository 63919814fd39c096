/*
 * Handles vertical drags on the sheet. Each drag delta moves the shared offset animation but never
 * lets it go above zero. On release the offset decides between finishDismiss and snapBack, and a
 * cancelled drag always snaps back.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.detectSheetDrag(
    offsetY: Animatable<Float, AnimationVector1D>,
    dismissPx: Float,
    scope: CoroutineScope,
    density: Density,
    onDismiss: () -> Unit
) {
    detectVerticalDragGestures(
        onDragEnd = {
            // Dismiss once dragged past the threshold, otherwise return to rest.
            if (offsetY.value >= dismissPx) {
                // Reaching exactly dismissPx already counts as past the threshold.
                finishDismiss(scope, offsetY, density, onDismiss)
            } else {
                snapBack(scope, offsetY)
            }
        },
        onDragCancel = {
            snapBack(scope, offsetY)
        },
        onVerticalDrag = { change, dy ->
            change.consume()
            val next = (offsetY.value + dy).coerceAtLeast(0f)
            scope.launch {
                // snapTo suspends, so each delta launches a coroutine, and next is fixed before
                // launch from the value at that moment.
                offsetY.snapTo(next)
            }
        }
    )
}
