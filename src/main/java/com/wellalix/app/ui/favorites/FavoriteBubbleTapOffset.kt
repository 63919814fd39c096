/*
 * Adapts onTap to a handler that takes an Offset and ignores the tap position.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.ui.geometry.Offset

internal class FavoriteBubbleTapOffset(
    private val onTap: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onTap()
    }
}
