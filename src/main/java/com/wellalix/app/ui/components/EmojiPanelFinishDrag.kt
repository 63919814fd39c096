/*
 * Wraps finishEmojiPanelDrag as a no-argument callback that holds its dismiss callback, pixel
 * threshold and shared offset state.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState

internal class EmojiPanelFinishDrag(
    private val onDismiss: () -> Unit,
    private val dismissThresholdPx: Float,
    private val dragOffsetPx: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        finishEmojiPanelDrag(onDismiss, dismissThresholdPx, dragOffsetPx)
    }
}
