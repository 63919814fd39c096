/*
 * Turns an index into a key by passing only the element at that index to key.
 */
package com.wellalix.app.ui.components

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
