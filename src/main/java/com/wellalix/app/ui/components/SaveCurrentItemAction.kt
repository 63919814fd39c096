/*
 * Passes the item on the pager's current page to a save callback, reading the page at call time.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.pager.PagerState

internal class SaveCurrentItemAction(
    private val items: List<AlbumMediaItem>,
    private val pagerState: PagerState,
    private val onSaveItem: (AlbumMediaItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // If currentPage is outside the list, for example when items is empty, onSaveItem is not
        // called.
        items.getOrNull(pagerState.currentPage)?.let(onSaveItem)
    }
}
