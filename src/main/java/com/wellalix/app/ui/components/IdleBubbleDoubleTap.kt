/*
 * Double-tap handler that calls the optional callback only outside selection mode, so in selection
 * mode a double tap does nothing.
 */
package com.wellalix.app.ui.components

import androidx.compose.ui.geometry.Offset

internal class IdleBubbleDoubleTap(
    private val selectionMode: Boolean,
    private val onDoubleTap: (() -> Unit)?
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (!selectionMode) {
            onDoubleTap?.invoke()
        }
    }
}
