/*
 * Double-tap handler that takes an offset, ignores it, and runs the State's current lambda unless
 * selection mode is on.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

private class DoubleTapOffsetHandler(
    private val selectionMode: Boolean,
    private val latestDoubleTap: State<() -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Only selectionMode decides here; the tap position plays no part.
        if (!selectionMode) latestDoubleTap.value()
    }
}
