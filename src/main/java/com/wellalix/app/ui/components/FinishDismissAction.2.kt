package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps finishDismiss in a no-argument callback, so nothing runs until the caller invokes it.
 */
private fun finishDismissAction(
    scope: CoroutineScope,
    dismissY: Animatable<Float, AnimationVector1D>,
    density: Density,
    onDismiss: () -> Unit
) = { finishDismiss(scope, dismissY, density, onDismiss) }
