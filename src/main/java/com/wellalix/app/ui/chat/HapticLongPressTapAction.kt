/*
 * Gives long-press haptic feedback first, then calls the long-press handler currently held in
 * State.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class HapticLongPressTapAction(
    private val haptic: HapticFeedback,
    private val latestLongPress: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The handler is read from State on each call, so a handler replaced on recomposition
        // takes effect without recreating this action.
        latestLongPress.value.invoke()
    }
}
