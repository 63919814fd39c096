/*
 * Decides the outcome when a vertical drag ends. If the sheet has been pulled down far enough,
 * finishDismiss runs with the shared busyState; otherwise the scope and offset go to snapBack.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

internal class StarsGiftSheetDragEnd(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissPx: Float,
    private val scope: CoroutineScope,
    private val density: Density,
    private val onDismiss: () -> Unit,
    private val busyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The threshold is inclusive. With dismissPx 200, an offset of exactly 200 dismisses,
        // while 199.9 goes to snapBack.
        if (offsetY.value >= dismissPx) {
            finishDismiss(scope, offsetY, density, onDismiss, busyState)
        } else {
            snapBack(scope, offsetY)
        }
    }
}
