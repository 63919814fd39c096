/*
 * Packages the scope, offset animation, density and callback into a no-argument function object,
 * so a caller can run finishDismiss without holding those values itself.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

internal class GlassCapsuleDismissAction(
    private val scope: CoroutineScope,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val onDismiss: () -> Unit
) : () -> Unit {

    override fun invoke() {
        finishDismiss(scope, offsetY, density, onDismiss)
    }
}
