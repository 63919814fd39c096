/*
 * Adapts a per-item span function to the index-based form a lazy grid expects, passing the span
 * scope through unchanged.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

class ChannelItemsSpan(private val span: Function2<Any?, Any?, GridItemSpan>, private val items: List<Any?>) : Lambda<GridItemSpan>(2),
    Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
