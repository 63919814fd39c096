package com.wellalix.app.ui.components

/**
 * Index-to-content-type adapter; the index must be valid for items.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /** contentType sees only the element, never its index. */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
