package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/**
 * Двойной тап по тексту сообщения. В selection-mode отключен.
 */
internal class LinkifiedDoubleTap(
    private val selectionMode: Boolean,
    private val latestDouble: State<(() -> Unit)?>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Ignored in selection mode; the State is read per tap, so the latest callback runs.
        if (!selectionMode) latestDouble.value?.invoke()
    }
}
