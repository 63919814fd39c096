/*
 * Long-press handler whose behavior depends on the selection mode captured when it is built. In
 * selection mode the press goes to onSelectTap. Otherwise it plays long-press haptic feedback and
 * then calls onLongPress.
 */
package com.wellalix.app.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class IdleBubbleLongPress(
    private val selectionMode: Boolean,
    private val onSelectTap: (() -> Unit)?,
    private val haptic: HapticFeedback,
    private val onLongPress: (() -> Unit)?
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (selectionMode) {
            onSelectTap?.invoke()
        } else {
            // The haptic still fires when onLongPress is null.
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onLongPress?.invoke()
        }
    }
}
