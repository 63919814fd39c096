/*
 * Drives drag-to-dismiss: vertical drags move an Animatable offset, and on release that offset is
 * compared with dismissPx to either finish the dismissal or spring back. handleDismissDrag also
 * parks the chosen Uris and caption before dismissing. Within each detector the callbacks share
 * one Animatable, so the value moved while dragging is the same one checked at release.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

// Vertical drag on the full-screen image: drag to dismiss, snap back on cancel.
internal suspend fun PointerInputScope.detectDismissDrag(
    latestScale: State<Float>,
    scope: CoroutineScope,
    dismissY: Animatable<Float, AnimationVector1D>,
    dismissPx: Float,
    density: Density,
    onDismiss: () -> Unit
) {
    // Passing latestScale as a State lets the callbacks read the scale that is current when they
    // fire, not the one at setup.
    detectVerticalDragGestures(
        onDragEnd = ReleaseDecision(latestScale, scope, dismissY, dismissPx, density, onDismiss),
        onDragCancel = ZoomReleaseDecision(latestScale, scope, dismissY),
        onVerticalDrag = DragChangeHandler(latestScale, dismissY, scope)
    )
}

private suspend fun PointerInputScope.handleDismissDrag(
    offsetY: Animatable<Float, AnimationVector1D>,
    dismissPx: Float,
    scope: CoroutineScope,
    density: Density,
    onDismiss: () -> Unit,
    onParkSelection: (List<Uri>, String) -> Unit,
    selectedDelegate: MutableState<Set<Uri>>,
    attachCaptionDelegate: MutableState<String>,
) {
    // snapTo suspends and drag callbacks do not, so each step is launched in scope; the offset is
    // clamped at 0, e.g. an offset of 10 with a drag of -30 gives 0.
    detectVerticalDragGestures(
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            val next = (offsetY.value + dragAmount).coerceAtLeast(0f)
            scope.launch { offsetY.snapTo(next) }
        },
        onDragEnd = {
            if (offsetY.value >= dismissPx) {
                // Reaching the threshold exactly counts, e.g. with dismissPx 300 an offset of 300
                // dismisses while 299 snaps back.
                finishDismiss(
                    scope,
                    offsetY,
                    density,
                    onDismiss,
                    onParkSelection,
                    selectedDelegate,
                    attachCaptionDelegate,
                )
            } else {
                snapBack(scope, offsetY)
            }
        },
        onDragCancel = { snapBack(scope, offsetY) },
    )
}

/**
 * Closing the attachment sheet by a drag keeps what was picked: the selection and the trimmed
 * caption are handed to [onParkSelection] before the sheet slides out.
 */
internal fun finishDismiss(
    scope: CoroutineScope,
    offsetY: Animatable<Float, AnimationVector1D>,
    density: Density,
    onDismiss: () -> Unit,
    onParkSelection: (List<Uri>, String) -> Unit,
    selectedDelegate: MutableState<Set<Uri>>,
    attachCaptionDelegate: MutableState<String>,
) {
    // The caption is trimmed, so "  hi " is parked as "hi".
    onParkSelection(selectedDelegate.value.toList(), attachCaptionDelegate.value.trim())
    // Passing four arguments selects the other finishDismiss overload, so this is not a recursive
    // call.
    finishDismiss(scope, offsetY, density, onDismiss)
}
