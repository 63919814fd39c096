package com.wellalix.app.ui.components

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; contentType sees only the element, never its index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
