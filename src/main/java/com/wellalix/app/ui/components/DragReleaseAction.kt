/*
 * When a drag ends, this hands onDismiss, the threshold and the shared offset to
 * finishEmojiPanelDrag.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState

private class DragReleaseAction(
    private val onDismiss: () -> Unit,
    private val dismissThresholdPx: Float,
    private val dragOffsetPx: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        finishEmojiPanelDrag(onDismiss, dismissThresholdPx, dragOffsetPx)
    }
}
