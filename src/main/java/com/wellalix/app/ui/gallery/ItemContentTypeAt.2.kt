package com.wellalix.app.ui.gallery

/**
 * Turns an index into that item's content type; out-of-range indexes throw.
 */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
