package com.wellalix.app.ui.moderator

/** Тип содержимого элемента списка жалоб по его индексу. */
class ReportsItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or List.get throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
