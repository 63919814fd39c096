/*
 * Turns a per-item span function into the index-based span callback a lazy grid expects, looking
 * each index up in the captured list.
 */
package com.wellalix.app.ui.games

/**
 * Item span lookup by index into [items].
 */
private class ItemSpanLookup<T>(
    private val items: List<T>,
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, T) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * i must be a valid index into items, or the lookup throws.
     */
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        i: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[i])
}
