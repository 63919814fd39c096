/*
 * Settles a released drag: when zoomed the offset is cleared at once, past dismissPx the viewer is
 * dismissed, otherwise snapBack runs.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hoisted: decide al soltar — zoom, cruce del umbral, o volver. */
internal class ReleaseDecision(
    private val latestScale: State<Float>,
    private val scope: CoroutineScope,
    private val dismissY: Animatable<Float, AnimationVector1D>,
    private val dismissPx: Float,
    private val density: Density,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Zoomed drags were ignored while dragging, so any leftover offset is cleared without
        // animation.
        if (latestScale.value.finiteOr(1f) > 1.05f) {
            scope.launch { dismissY.snapTo(0f) }
        } else if (dismissY.value >= dismissPx) {
            // The check is inclusive. With dismissPx 200, a release at 200 dismisses and 199 falls
            // through to snapBack.
            finishDismiss(scope, dismissY, density, onDismiss)
        } else {
            snapBack(scope, dismissY)
        }
    }
}
