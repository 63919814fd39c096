/*
 * Adapts an item-based content-type function into an index-based one by reading items[index].
 */
package com.wellalix.app.ui.chats

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
