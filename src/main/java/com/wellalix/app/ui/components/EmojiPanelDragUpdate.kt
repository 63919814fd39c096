/*
 * Adds drag deltas into a shared offset state and consumes each pointer change.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class EmojiPanelDragUpdate(
    private val dragOffsetPx: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        change.consume()
        val off = dragOffsetPx.floatValue
        // The offset is clamped at zero, so it never goes negative; for example, 10 plus -25 gives
        // 0.
        dragOffsetPx.floatValue = (off + dragAmount).coerceAtLeast(0f)
    }
}
