/*
 * Adapts contentType to take an index by looking up items[index]; an out-of-range index throws.
 */
package com.wellalix.app.ui.chats

internal class FolderEditorItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
