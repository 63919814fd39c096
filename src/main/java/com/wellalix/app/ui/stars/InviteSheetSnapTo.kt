/*
 * Moves offsetY straight to next with no animation, and because it suspends, callers run it inside
 * a coroutine.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal class InviteSheetSnapTo(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val next: Float,
) {
    suspend operator fun invoke() {
                                            offsetY.snapTo(next)
    }
}
