/*
 * Long-press callback that runs the State's current lambda without any haptic feedback.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

private class TextLongPressAction(
    private val latestLongPress: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() { latestLongPress.value() }
}
