/*
 * Adapts onLongPress to a handler that takes an Offset and ignores the press position.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.ui.geometry.Offset

internal class FavoriteBubbleLongPressOffset(
    private val onLongPress: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onLongPress()
    }
}
