/*
 * Turns a span function that also takes the URI into the grid's index-only span callback by
 * reading the URI at that index from the given list.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, Uri) -> GridItemSpan,
    private val items: List<Uri>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int
    ) = span(p1, p2, items.get(p2))
}
