/*
 * Index-based wrapper that applies key to items[index]; an out-of-range index throws.
 */
package com.wellalix.app.ui.chats

internal class FolderEditorItemsKey(private val key: (Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
