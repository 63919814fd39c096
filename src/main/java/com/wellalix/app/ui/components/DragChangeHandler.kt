/*
 * Adds each vertical drag delta to dismissY while the image is not zoomed. ReleaseDecision and the
 * layer lambdas then read that running offset.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Hoisted: acumula el arrastre vertical (se ignora cuando hay zoom). */
internal class DragChangeHandler(
    private val latestScale: State<Float>,
    private val dismissY: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, delta: Float) {
        if (latestScale.value.finiteOr(1f) > 1.05f) return
        // The change is consumed only while unzoomed, so zoomed drags stay available to other
        // pointer handlers.
        change.consume()
        // Clamped at 0, so from 10 px a −30 delta yields 0. Upward drags never lift content above
        // its rest position.
        val next = (dismissY.value + delta).coerceAtLeast(0f)
        scope.launch { dismissY.snapTo(next) }
    }
}
