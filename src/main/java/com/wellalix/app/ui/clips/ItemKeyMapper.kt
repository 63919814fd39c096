package com.wellalix.app.ui.clips

/**
 * Convirte la `key` usuario (sobre el item) en la firma que LazyListScope
 * espera (sobre el índice).
 */
class ItemKeyMapper(
    private val key: Function1<@kotlin.ParameterName(name = "item") Any?, Any>?,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Use only when a key function was given. The index must be within the captured items.
     */
    override fun invoke(i: Int): Any = key!!.invoke(items[i])
}
