package com.wellalix.app.ui.moderator

/** Ключ элемента списка жалоб по его индексу. */
class ReportsItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must be a valid index into items, or List.get throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
