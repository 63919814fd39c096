/*
 * Tracks a downward-only vertical drag in the shared offset and calls onDismiss when it is
 * released past 110 pixels; otherwise the offset resets.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDismissDrag(onDismiss: () -> Unit, dragOffset: MutableFloatState) {
    // Upward deltas clamp at zero, so the offset never goes negative, and a cancelled drag also
    // resets it to zero.
    detectVerticalDragGestures(
        // Dismiss once dragged far enough down, otherwise snap back.
        onDragEnd = {
            if (dragOffset.floatValue > 110f) onDismiss() else dragOffset.floatValue = 0f
        },
        onDragCancel = { dragOffset.floatValue = 0f },
        onVerticalDrag = { _, delta ->
            dragOffset.floatValue = (dragOffset.floatValue + delta).coerceAtLeast(0f)
        },
    )
}
