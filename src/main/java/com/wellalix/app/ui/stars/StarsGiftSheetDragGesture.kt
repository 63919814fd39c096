/*
 * Installs vertical drag handling on a pointer input scope. Drag steps, cancellation and drag end
 * each go to their own handler object, and all of them share the same offsetY and scope. Steps
 * move the offset, cancel goes to snapBack, and end chooses between finishDismiss and snapBack
 * using dismissPx.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

private class StarsGiftSheetDragGesture(
    private val busyState: MutableState<Boolean>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissPx: Float,
    private val scope: CoroutineScope,
    private val density: Density,
    private val onDismiss: () -> Unit,
) {
    /**
     * Suspends for as long as detectVerticalDragGestures keeps listening on this pointer scope.
     */
    suspend operator fun invoke(pointer: PointerInputScope) {
        // busyState is read only once, when this runs. If it is true then, no drag detection is
        // installed; later changes to busyState are not rechecked here.
        if (busyState.value) {
            return
        }
        pointer.detectVerticalDragGestures(
            onDragEnd = StarsGiftSheetDragEnd(
                offsetY = offsetY,
                dismissPx = dismissPx,
                scope = scope,
                density = density,
                onDismiss = onDismiss,
                busyState = busyState,
            ),
            onDragCancel = StarsGiftSheetDragCancel(scope, offsetY),
            onVerticalDrag = StarsGiftSheetDragChange(scope, offsetY),
        )
    }
}
