/*
 * Runs the latest double-tap callback read from the State, and does nothing while selectionMode is
 * true.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

internal class BubbleDoubleTap(
    private val selectionMode: Boolean,
    private val latestDoubleTap: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        if (!selectionMode) latestDoubleTap.value()
    }
}
