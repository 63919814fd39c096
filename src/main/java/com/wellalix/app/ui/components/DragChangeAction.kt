/*
 * Adds each drag delta to the shared dragOffsetPx, consuming every pointer change it sees.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange

private class DragChangeAction(
    private val dragOffsetPx: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Float,
    ) {
        change.consume()
        // The offset is clamped at zero, so an offset of 10 plus a drag of -25 gives 0, not -15.
        dragOffsetPx.floatValue = (dragOffsetPx.floatValue + dragAmount).coerceAtLeast(0f)
    }
}
