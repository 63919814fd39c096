/*
 * Resets the shared drag offset to zero, dropping any accumulated drag.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState

private class DragResetAction(
    private val dragOffsetPx: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        dragOffsetPx.floatValue = 0f
    }
}
