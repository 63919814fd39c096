/*
 * Turns an (index, URI) key function into an index-only one by looking up the URI.
 */
package com.wellalix.app.ui.components

import android.net.Uri

internal class ItemKeyFunction(
    private val key: (Int, Uri) -> Any,
    private val items: List<Uri>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(p1, items.get(p1))
}
