package com.wellalix.app.ui.chat

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns an index into its item's key; i must be within items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
