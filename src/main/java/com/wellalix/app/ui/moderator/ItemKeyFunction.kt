package com.wellalix.app.ui.moderator

/** Ключ ряда карточек по его индексу в списке. */
internal class ItemKeyFunction(
    private val key: (List<ModStatCard>) -> Any,
    private val items: List<List<ModStatCard>>,
) : (Int) -> Any {
    /**
     * Index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
