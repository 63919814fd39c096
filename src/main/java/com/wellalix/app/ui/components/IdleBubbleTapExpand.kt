/*
 * Single-tap handler. In selection mode the tap goes to onSelectTap, otherwise it goes to
 * onExpand, and a null callback makes the tap do nothing.
 */
package com.wellalix.app.ui.components

import androidx.compose.ui.geometry.Offset

internal class IdleBubbleTapExpand(
    private val selectionMode: Boolean,
    private val onSelectTap: (() -> Unit)?,
    private val onExpand: (() -> Unit)?
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (selectionMode) {
            onSelectTap?.invoke()
        } else {
            onExpand?.invoke()
        }
    }
}
