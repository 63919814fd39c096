/*
 * Handles a cancelled vertical drag by passing the shared scope and offsetY to snapBack, with no
 * threshold check.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

internal class StarsGiftSheetDragCancel(
    private val scope: CoroutineScope,
    private val offsetY: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        snapBack(scope, offsetY)
    }
}
