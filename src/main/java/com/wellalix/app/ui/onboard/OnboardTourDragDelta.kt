/*
 * Adds each horizontal drag delta f to dragAcc, and OnboardTourDragEnd later reads and resets that
 * running total when the finger lifts.
 */
package com.wellalix.app.ui.onboard

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class OnboardTourDragDelta(
    private val dragAcc: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, f: Float) {
        writeDragAcc(dragAcc, readDragAcc(dragAcc) + f)
    }
}
