/*
 * Adapts a per-clip span function into the (scope, index) form by looking up the clip at the index
 * and passing the scope through unchanged.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.wellalix.app.data.model.ClipItemDto

internal class ClipGridSpanAt(
    private val items: List<ClipItemDto>,
    private val span: (LazyGridItemSpanScope, ClipItemDto) -> GridItemSpan,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The list is captured at construction, so each index must refer to that same list.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
