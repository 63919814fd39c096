/*
 * Turns a per-item grid span function into a lookup by position in items, called inside the span
 * scope; an index outside items throws.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal fun <T> giftGridSpanAt(
    span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    items: List<T>,
): LazyGridItemSpanScope.(Int) -> GridItemSpan = { index -> span(items[index]) }
