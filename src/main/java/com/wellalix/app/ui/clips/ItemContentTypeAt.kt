/*
 * Turns an item content-type lambda into an index-based one over items.
 */
package com.wellalix.app.ui.clips

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
