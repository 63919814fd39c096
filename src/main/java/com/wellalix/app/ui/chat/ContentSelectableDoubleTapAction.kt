/*
 * Double-tap callback that runs the State's current lambda only when selection mode is off.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

private class ContentSelectableDoubleTapAction(
    private val selectionMode: Boolean,
    private val latestDoubleTap: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // selectionMode is a fixed val, so a new instance is needed when the mode changes.
        if (!selectionMode) latestDoubleTap.value()
    }
}
