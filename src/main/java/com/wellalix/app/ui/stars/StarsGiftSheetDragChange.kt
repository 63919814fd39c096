/*
 * Applies each vertical drag step straight to the sheet's offsetY, snapping to the new value
 * instead of animating.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StarsGiftSheetDragChange(
    private val scope: CoroutineScope,
    private val offsetY: Animatable<Float, AnimationVector1D>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Consuming the change keeps other pointer handlers from also acting on this drag step.
        change.consume()
        scope.launch {
            // The offset is clamped at zero, so the sheet never moves above its rest position. For
            // example, offset 10 with a drag of -25 snaps to 0, not -15.
            offsetY.snapTo((offsetY.value + dragAmount).coerceAtLeast(0f))
        }
    }
}
