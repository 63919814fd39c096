/*
 * Calls onToStatus with the clip at page, and does nothing when page lies outside the list.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal class ClipStatusPageAction(
    private val items: List<ClipItemDto>,
    private val page: Int,
    private val onToStatus: (ClipItemDto) -> Unit,
) : () -> Unit {
    override fun invoke() {
        items.getOrNull(page)?.let { onToStatus(it) }
    }
}
