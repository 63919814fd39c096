package com.wellalix.app.ui.search

// Maps an item index to the content type of the item at that index
class RemoteContentTypeSelector(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * index must be within items; contentType gets the element, not its index.
     */
    override fun invoke(index: Int): Any? {
            return contentType.invoke(items.get(index))
        }
}
