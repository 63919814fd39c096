/*
 * Resets the vertical offset when a gesture ends, choosing by the live scale. It never dismisses,
 * unlike ReleaseDecision.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hoisted: resuelve el gesto vertical al soltar (vuelve o neutraliza). */
internal class ZoomReleaseDecision(
    private val latestScale: State<Float>,
    private val scope: CoroutineScope,
    private val dismissY: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        if (latestScale.value.finiteOr(1f) <= 1.05f) {
            // Unzoomed, or a scale that finiteOr treats as 1, returns through snapBack.
            snapBack(scope, dismissY)
        } else {
            // Zoomed, the offset jumps straight to 0.
            scope.launch { dismissY.snapTo(0f) }
        }
    }
}
