package com.wellalix.app.ui.gallery

/**
 * Turns an index into that item's key; out-of-range indexes throw.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
