/*
 * Long-press callback for text that plays the long-press haptic first and then runs the lambda the
 * State currently holds.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class TextLongPressHapticAction(
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val latestLongPress: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        latestLongPress.value()
    }
}
