/*
 * Long-press handler that takes an offset: it plays the long-press haptic, then runs the State's
 * current lambda, and ignores the press position.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class LongPressOffsetHandler(
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val latestLongPress: State<() -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The haptic runs before the callback, so feedback has already fired even if the callback
        // throws.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        latestLongPress.value()
    }
}
