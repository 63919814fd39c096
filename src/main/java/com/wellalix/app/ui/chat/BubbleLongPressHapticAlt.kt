/*
 * Behaves exactly like BubbleLongPressHaptic: a LongPress haptic, then whichever callback the
 * State holds when the handler is invoked.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class BubbleLongPressHapticAlt(
    private val haptic: HapticFeedback,
    private val latestLongPress: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        latestLongPress.value()
    }
}
