/*
 * Moves the invite sheet with each vertical drag step by adding the step to the current offset,
 * clamping the sum and snapping the animatable there.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InviteSheetDragDelta(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        delta: Float,
    ) {
                                        change.consume()
                                        // Clamping at zero keeps the sheet from rising above its
                                        // resting place, so offset 10 with delta -25 gives 0, not
                                        // -15.
                                        val next = (offsetY.value + delta).coerceAtLeast(0f)
                                        // snapTo suspends and this callback does not, so the snap
                                        // is launched in scope.
                                        scope.launch {
                                            InviteSheetSnapTo(offsetY, next)()
                                        }
    }
}
