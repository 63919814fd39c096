package com.wellalix.app.ui.search

// Maps an item index to the key of the item at that index
class MessageKeySelector(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * index must be within items; the key function gets the element, not its index.
     */
    override fun invoke(index: Int): Any? {
            return key.invoke(items.get(index))
        }
}
