package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/** Hoisted: cierra el viewer. */
internal class FinishDismissAction(
    private val scope: CoroutineScope,
    private val dismissY: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * This adapts finishDismiss to a no-argument callback, using the values captured at
     * construction.
     */
    override fun invoke(): Unit = finishDismiss(scope, dismissY, density, onDismiss)
}

/**
 * Wraps finishDismiss in a no-argument callback, so nothing runs until the caller invokes it.
 */
private fun finishDismissAction(
    scope: CoroutineScope,
    dismissY: Animatable<Float, AnimationVector1D>,
    density: Density,
    onDismiss: () -> Unit
) = { finishDismiss(scope, dismissY, density, onDismiss) }
