/*
 * Binds one item to a toggle callback, producing an action that takes no arguments.
 */
package com.wellalix.app.ui.components

import android.net.Uri

private class ToggleItemAction(
    private val onToggle: (Uri) -> Unit,
    private val item: LocalMediaItem,
) : () -> Unit {
    /**
     * Each call passes the same stored item's uri to onToggle.
     */
    override fun invoke() {
        onToggle(item.uri)
    }
}
