/*
 * Closes the viewer once zoom has settled. On each call it reads the live scale and starts
 * finishDismiss only when the image is not zoomed past the threshold.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/** Hoisted: cierra el viewer si la escala actual no supera el umbral de zoom. */
internal class DismissWhenScaleSettled(
    private val scaleState: MutableFloatState,
    private val scope: CoroutineScope,
    private val dismissY: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Uses the same 1.05 threshold as the drag handlers. A scale that finiteOr replaces with 1
        // also allows the dismiss.
        if (scaleState.floatValue.finiteOr(1f) <= 1.05f) {
            finishDismiss(scope, dismissY, density, onDismiss)
        }
    }
}
