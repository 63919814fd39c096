/*
 * Long-press callback that plays the long-press haptic and then runs the lambda the State holds at
 * that moment.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class ContentLongPressHapticAction(
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val latestLongPress: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The State is read at call time, so a lambda swapped in after construction is still used.
        latestLongPress.value()
    }
}
