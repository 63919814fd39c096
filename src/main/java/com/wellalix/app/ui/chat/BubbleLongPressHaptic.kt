/*
 * Long-press handler that plays a LongPress haptic first, then runs the callback the State holds
 * at the moment of invocation.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class BubbleLongPressHaptic(
    private val haptic: HapticFeedback,
    private val latestLongPress: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        latestLongPress.value()
    }
}
