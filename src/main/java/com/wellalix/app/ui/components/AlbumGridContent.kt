/*
 * Fills a lazy grid with one AlbumItemContent cell per URI in the shared album list, reading the
 * list once so that the count and the cell lookups use the same list.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

internal class AlbumGridContent(
    private val items: MutableState<List<Uri>>,
    private val onDismiss: () -> Unit,
    private val editIndex: MutableState<Int>,
) : (LazyGridScope) -> Unit {
    override fun invoke(p1: LazyGridScope) {
        val listDelegate = items.value
        val list = listDelegate
        val itemContent = AlbumItemContent(list, items, onDismiss, editIndex)
        // A null key leaves cells keyed by their position.
        p1.items(
            count = list.size,
            key = null,
            span = null,
            contentType = ItemContentTypeFunction(list),
            itemContent = { index -> itemContent(this, index) }
        )
    }
}
