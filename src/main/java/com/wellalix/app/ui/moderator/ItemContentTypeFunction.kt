package com.wellalix.app.ui.moderator

/** Тип контента ряда карточек по его индексу в списке. */
internal class ItemContentTypeFunction(
    private val contentType: (List<ModStatCard>) -> Any?,
    private val items: List<List<ModStatCard>>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
