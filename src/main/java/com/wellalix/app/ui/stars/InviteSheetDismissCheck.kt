/*
 * Runs when a vertical drag on the invite sheet ends and chooses the outcome: an offset at or past
 * dismissPx goes to finishDismiss, and a shorter one goes to snapBack, with both run in the given
 * scope.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density

import kotlinx.coroutines.CoroutineScope

internal class InviteSheetDismissCheck(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissPx: Float,
    private val scope: CoroutineScope,
    private val density: Density,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
                                                // Equality counts as a dismiss, so with dismissPx
                                                // 300 an offset of exactly 300 closes the sheet.
                                                if (offsetY.value >= dismissPx) {
                                                    finishDismiss(scope, offsetY, density, onDismiss)
                                                } else {
                                                    snapBack(scope, offsetY)
                                                }
    }
}
