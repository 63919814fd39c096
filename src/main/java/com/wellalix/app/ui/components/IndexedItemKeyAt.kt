/*
 * Turns an index into a key by calling key with both the index and its element.
 */
package com.wellalix.app.ui.components

private class IndexedItemKeyAt(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
