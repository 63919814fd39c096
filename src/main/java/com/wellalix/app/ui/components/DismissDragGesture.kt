package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope

// Vertical drag on the full-screen image: drag to dismiss, snap back on cancel.
private suspend fun PointerInputScope.detectDismissDrag(
    latestScale: State<Float>,
    scope: CoroutineScope,
    dismissY: Animatable<Float, AnimationVector1D>,
    dismissPx: Float,
    density: Density,
    onDismiss: () -> Unit
) {
    // The three handlers share dismissY and latestScale. Passing the State rather than its value
    // lets each handler read the zoom current at the moment the event arrives, not at setup.
    detectVerticalDragGestures(
        onDragEnd = dragEndAction(latestScale, scope, dismissY, dismissPx, density, onDismiss),
        onDragCancel = dragCancelAction(latestScale, scope, dismissY),
        onVerticalDrag = verticalDragAction(latestScale, dismissY, scope)
    )
}
