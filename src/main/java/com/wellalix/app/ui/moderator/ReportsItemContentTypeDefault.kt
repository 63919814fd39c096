package com.wellalix.app.ui.moderator

/** Тип содержимого элемента списка жалоб по умолчанию. */
object ReportsItemContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
