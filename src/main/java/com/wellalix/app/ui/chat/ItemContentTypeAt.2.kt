package com.wellalix.app.ui.chat

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index-to-item lookup as the key; an out-of-range i throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
