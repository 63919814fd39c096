/*
 * Sets the shared drag offset back to zero as a no-argument callback.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState

internal class EmojiPanelResetDrag(
    private val dragOffsetPx: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        dragOffsetPx.floatValue = 0f
    }
}
