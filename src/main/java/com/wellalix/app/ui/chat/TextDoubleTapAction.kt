/*
 * Double-tap callback that runs the State's current lambda with no selection-mode check.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

private class TextDoubleTapAction(
    private val latestDoubleTap: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() { latestDoubleTap.value() }
}
