/*
 * Long-press callback for video that plays the long-press haptic and then runs the State's current
 * lambda.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// Long-press handler for the video branch.
internal class VideoLongPressHapticAction(
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val latestLongPress: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The haptic fires before the callback, so the user feels the press even if the callback
        // does nothing.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        latestLongPress.value()
    }
}
