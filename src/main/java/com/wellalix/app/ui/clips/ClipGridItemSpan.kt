/*
 * Gives every grid item the same span: one cell when shortsLayout is true, two otherwise.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ClipGridItemSpan(
    private val shortsLayout: Boolean,
) : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan {
        // The flag is fixed at construction and the scope is not read, so one instance always
        // returns the same span.
        val shortsLayout = shortsLayout
        return GridItemSpan(if (shortsLayout) 1 else 2)
    }
}
