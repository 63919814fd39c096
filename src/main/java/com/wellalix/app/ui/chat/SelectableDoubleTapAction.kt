/*
 * Double-tap callback that runs the State's current lambda only while selection mode is off.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

private class SelectableDoubleTapAction(
    private val selectionMode: Boolean,
    private val latestDoubleTap: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        if (!selectionMode) latestDoubleTap.value()
    }
}
