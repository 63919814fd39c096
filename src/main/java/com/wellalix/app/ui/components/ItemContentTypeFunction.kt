package com.wellalix.app.ui.components

import android.net.Uri

/**
 * All items get the same null type; an out-of-range index still throws.
 */
internal class ItemContentTypeFunction(
    private val items: List<Uri>,
) : (Int) -> Any? {
    // Reads the item at the index but reports no content type.
    override fun invoke(p1: Int) = null.also { items.get(p1) }
}
